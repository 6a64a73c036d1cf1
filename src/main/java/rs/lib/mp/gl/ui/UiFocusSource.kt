package rs.lib.mp.gl.ui

/**
 * The host's view that handed the key focus to the stage; the controls call [detach] to give the
 * focus back to it (a D-pad press past the control's first position).
 */
fun interface UiFocusSource {
    fun detach()
}
