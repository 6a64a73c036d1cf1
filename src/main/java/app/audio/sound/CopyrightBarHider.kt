package app.audio.sound

import rs.lib.mp.pixi.DisplayObject

/**
 * Keeps the copyright bar out of the debug panel's way: the debug panel sits on the HUD's bottom
 * edge, where the bar is, so the bar is hidden while this holder lives; dispose shows it again.
 */
class CopyrightBarHider(private val bar: DisplayObject) {
    private val wasVisible = bar.isVisible

    init {
        bar.isVisible = false
    }

    fun dispose() {
        bar.isVisible = wasVisible
    }
}
