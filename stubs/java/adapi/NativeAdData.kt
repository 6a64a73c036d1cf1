// Stand-in for the ad network's loaded native ad (ad services are not rebuilt).
package adapi

import android.graphics.drawable.Drawable

class NativeAdData(
    private val headline: String?,
    private val body: String?,
    private val callToAction: String?,
    private val advertiser: String?,
    private val starRating: Double?,
    @JvmField val icon: Image?
) {
    class Image(private val drawable: Drawable?) {
        fun getDrawable(): Drawable? = drawable
    }

    fun getHeadline(): String? = headline

    fun getBody(): String? = body

    fun getCallToAction(): String? = callToAction

    fun getAdvertiser(): String? = advertiser

    fun getStarRating(): Double? = starRating

    fun destroy() {
    }
}
