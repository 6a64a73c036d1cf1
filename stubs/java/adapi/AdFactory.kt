// Stand-in for the ad network's factory (ad services are not rebuilt): its loaders take requests
// and never fill them, so the app shows its "Remove ads" layer and runs on without ads.
package adapi

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

open class AdFactory {
    /** The consent controller the ad owners ask before they load. */
    fun create(): ConsentController = ConsentController()

    fun createRequestBuilder(): AdRequestBuilder = AdRequestBuilder()

    fun createInterstitialLoader(adId: String): InterstitialAdLoader = InterstitialAdLoader(adId)

    fun createNativeAdLoader(context: Context, adId: String): NativeAdLoaderBuilder = NativeAdLoaderBuilder(adId)

    fun createNativeAdViewHolder(inflater: LayoutInflater): NativeAdViewHolder {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val holder = NativeAdViewHolder(root, TextView(context), TextView(context), TextView(context), TextView(context),
            ImageView(context), TextView(context), RatingBar(context))
        listOf(holder.getAdLabelView(), holder.getIconView(), holder.getHeadlineView(), holder.getAdvertiserView(),
            holder.getStarRatingView(), holder.getBodyView(), holder.getCallToActionView()).forEach { root.addView(it) }
        return holder
    }
}

/** An ad request: where the user is and whether the ad may be personalized. */
class AdRequest(val location: Location?, val isNonPersonalized: Boolean)

class AdRequestBuilder {
    private var location: Location? = null
    private var nonPersonalized = false

    fun setLocation(location: Location): AdRequestBuilder {
        this.location = location
        return this
    }

    fun setNonPersonalized(): AdRequestBuilder {
        nonPersonalized = true
        return this
    }

    fun build(): AdRequest = AdRequest(location, nonPersonalized)
}

class NativeAdLoaderBuilder(private val adId: String) {
    private var loadCallback: AdLoadCallback? = null
    private var eventListener: AdEventListener? = null

    fun setLoadCallback(callback: AdLoadCallback): NativeAdLoaderBuilder {
        loadCallback = callback
        return this
    }

    fun setEventListener(listener: AdEventListener): NativeAdLoaderBuilder {
        eventListener = listener
        return this
    }

    fun build(): NativeAd = NativeAd(adId, loadCallback, eventListener)
}
