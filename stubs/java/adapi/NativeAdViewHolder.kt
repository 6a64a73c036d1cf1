// Stand-in for the ad network's native ad view (ad services are not rebuilt).
package adapi

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

class NativeAdViewHolder(
    @JvmField val view: View,
    private val adLabelView: TextView?,
    private val headlineView: TextView,
    private val bodyView: TextView,
    private val callToActionView: TextView,
    private val iconView: ImageView,
    private val advertiserView: TextView,
    private val starRatingView: RatingBar
) {
    fun getAdLabelView(): TextView? = adLabelView

    fun getHeadlineView(): TextView = headlineView

    fun getBodyView(): TextView = bodyView

    fun getCallToActionView(): TextView = callToActionView

    fun getIconView(): ImageView = iconView

    fun getAdvertiserView(): TextView = advertiserView

    fun getStarRatingView(): RatingBar = starRatingView

    fun setNativeAd(data: NativeAdData) {
    }
}
