package yo.app.view.ads

import app.startup.StartupBase

/**
 * Plain stand-in for the window's banner ad: the ad network here serves no ads
 * (stubs/java/adapi), so the banner shows nothing.
 */
class BannerController(private val window: StartupBase) {
    fun start() {
    }

    fun dispose() {
    }
}
