package app.startup

internal class ResumeIfIdleAction(private val appSettings: AppSettings) : () -> Unit {

    /**
     * Resumes with false only when AppSettings is not already idle.
     */
    override fun invoke() {
        if (this.appSettings.isIdle) {
            return
        }
        this.appSettings.resume(false)
    }
}
