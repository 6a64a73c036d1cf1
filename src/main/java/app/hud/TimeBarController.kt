package app.hud

import app.startup.AppWindow
import yo.lib.gl.ui.timeBar.TimeBar

/**
 * Holds the HUD's time bar over the window's location: made on the first request, on the
 * location's moment model (moving the bar moves the landscape's moment), disposed with the HUD.
 */
class TimeBarController(private val window: AppWindow) {
    private var bar: TimeBar? = null

    val view: TimeBar
        get() = checkNotNull(bar)

    fun requestView(): TimeBar {
        val bar = bar ?: TimeBar(window.glModel.location, window.glModel.momentModel)
        this.bar = bar
        return bar
    }

    fun dispose() {
        bar?.dispose()
        bar = null
    }
}
