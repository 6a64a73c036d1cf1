package app.startup

internal class ResumeIfIdleAction(private val window: AppWindow) : () -> Unit {

    /**
     * Selects the landscape for the location anew (not forced), unless the window is paused.
     */
    override fun invoke() {
        if (this.window.isPaused) {
            return
        }
        this.window.updateLandscape(false)
    }
}
