package app.startup

import app.core.Logger

internal class RequestPauseAction(
    private val count: Int,
    private val appSettings: AppSettings
) : () -> Unit {

    /**
     * Asks AppSettings to pause, logging the count passed in.
     */
    override fun invoke() {
        Logger.info("requesting pause, count=" + this.count)
        this.appSettings.requestPause(this.count)
    }
}
