package app.ads

import adowner.NativeAdOwner
import app.holder.DeferredQueue
import adapi.ConsentController
import adapi.NativeAdData

/**
 * Request to load ad.
 * Use [hasAd] to detect that there is ad.
 */
class AdRequest
/**
 * @param adId ad identifier.
 * @param config GDPR controller used when building the ad request, may be null.
 */
    (
        val adId: String, val config: ConsentController?) : NativeAdOwner() {
    // Starts null, so hasAd returns false until an ad is assigned.
    private var ad: NativeAdData? = null

    @JvmField
    var onLoaded = DeferredQueue<Any>()

    // True only once ad is non-null.
    fun hasAd(): Boolean {
        return ad != null
    }
}
