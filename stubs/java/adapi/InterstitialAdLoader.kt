// Stand-in for the ad network's interstitial loader (ad services are not rebuilt): a load ends
// with no fill, so there is never an ad to show.
package adapi

import android.app.Activity

class InterstitialAdLoader(val adId: String) {
    private var listener: AdEventListener? = null

    fun setListener(listener: AdEventListener) {
        this.listener = listener
    }

    fun isLoaded(): Boolean = false

    fun isLoading(): Boolean = false

    fun load(request: AdRequest) {
    }

    fun show(activity: Activity) {
    }
}
