// Stand-in for the ad network's native ad loader (ad services are not rebuilt): a load ends with
// no fill, so no NativeAdData ever arrives.
package adapi

class NativeAd(val adId: String, private val loadCallback: AdLoadCallback?, private val eventListener: AdEventListener?) {
    fun isLoading(): Boolean = false

    fun load(request: AdRequest) {
    }
}
