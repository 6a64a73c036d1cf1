package app.startup

internal class ResumeIfIdleAction(private val appSettings: AppWindow) : () -> Unit {

    /**
     * Selects the landscape for the location anew (not forced), unless the window is paused.
     */
    override fun invoke() {
        if (this.appSettings.isPaused) {
            return
        }
        this.appSettings.updateLandscape(false)
    }
}
