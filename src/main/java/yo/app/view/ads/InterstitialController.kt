package yo.app.view.ads

import android.app.Activity
import app.startup.StartupBase
import yo.lib.mp.model.YoModel

/**
 * The window's interstitial ad (the app's interstitial owner, YoModel.ad.interstitialOwner):
 * [start] loads it, [showYoInterstitial] shows it over the window's activity once loaded.
 */
class InterstitialController(private val window: StartupBase) {
    private var disposed = false

    fun start() {
        if (disposed) return
        val owner = YoModel.ad.interstitialOwner
        if (owner.isLoaded || owner.isLoading) return
        owner.load()
    }

    /**
     * Shows the ad when one is loaded and the window stands on an activity; [onClosed] runs
     * after it in every case.
     */
    fun showYoInterstitial(onClosed: Runnable) {
        val owner = YoModel.ad.interstitialOwner
        val activity = window.context as? Activity
        if (!disposed && activity != null && owner.isLoaded) {
            owner.show(activity)
        }
        onClosed.run()
    }

    fun dispose() {
        disposed = true
    }
}
