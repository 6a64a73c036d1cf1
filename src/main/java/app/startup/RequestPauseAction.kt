package app.startup

import app.core.Logger

internal class RequestPauseAction(
    private val count: Int,
    private val window: StartupBase
) : () -> Unit {

    /**
     * Adds the count to the window's pause level, logging it.
     */
    override fun invoke() {
        Logger.info("requesting pause, count=" + this.count)
        this.window.addPauseLevel(this.count)
    }
}
