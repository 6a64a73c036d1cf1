package yo.lib.mp.model.location.moment

/**
 * Takes a [MomentModel]'s moment back to live time: the HUD's live button, the window's idle
 * timer and the TV's start call [goLive].
 */
class MomentController(private val model: MomentModel) {
    /**
     * The moment goes live at once (see Moment.goLive), so no transition is ever left pending.
     */
    fun isLiveTransitionPending(): Boolean = false

    fun goLive() {
        model.moment.goLive()
    }
}
