/*
 * Manages native banner ads for several views, each keyed by an id string, and keeps three maps in
 * step: bound views, ad loaders and loaded ad data. bindView stores the view and either renders
 * existing ad data or calls start, which refreshes visibility and issues a load request. Each
 * bound view holds an ads container and a "Remove ads" layer, and updateVisibility shows one of
 * them depending on whether ad data exists for the id. stop and stopAll destroy ad data and empty
 * containers, and dispose stops everything before clearing all maps.
 */
package app.ads

import android.content.Context
import android.location.Location
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.activity2.WeatherIntents
import app.debug2.Localizer
import app.prompt.Log2
import app.services.R
import adapi.AdEventListener
import adapi.AdFactory
import adapi.AdLoadCallback
import adapi.ConsentController
import adapi.NativeAd
import adapi.NativeAdData
import adapi.NativeAdViewHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/**
 * Binds native banner ads to views.
 * While a view has no ad, a "Remove ads" layer is shown that opens the full version offer.
 */
class NativeBannerController
/**
 * Constructor.
 *
 * @param enabled if false, the ad request is built the same way as without GDPR consent.
 */
    (private val enabled: Boolean) {
    // Appended to the log tag so that several controllers can be told apart in the logs.
    private var logPrefix = ""
    // all view ids that may contain banner ads.
    private val viewsById = HashMap<kotlin.String, View>()
    // Holds one loader per id; it is kept so that a second load for the same id is skipped while
    // the first is still loading.
    private val bannersById = HashMap<kotlin.String, NativeAd>()
    // Holds loaded ad data per id; its presence alone decides whether an id renders an ad or the
    // "Remove ads" layer.
    private val nativeAdsById = HashMap<kotlin.String, NativeAdData>()
    private var debugLogging = false
    // Set by stop and stopAll, and reset by start.
    private var stopped = false
    private val adManager: AdFactory
        get() = AdServices.get()

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private val remoteConfig: YoRemoteConfig
        get() = YoModel.remoteConfig

    private fun log(s: String) {
        if (debugLogging) {
            Log2.debug("NativeBannerViewController(" + logPrefix + ")", s)
        }
    }

    // Requires a view bound under the id, because the loader is created from that view's context;
    // checkNotNull throws IllegalStateException otherwise. A loader that has stopped loading is
    // replaced in bannersById by a new one.
    private fun loadAd(id: String) {
        log("loadAd: $id");
        val existing = bannersById.get(id)

        // already loading
        if (existing != null && existing.isLoading()) return

        val loaderBuilder = adManager.createNativeAdLoader(checkNotNull(viewsById.get(id)).context, id)
                .setLoadCallback(object : AdLoadCallback {})
                .setEventListener(object : AdEventListener {})

        val requestBuilder = adManager.createRequestBuilder()

        // Location is added only when the remote flag is set and the selected location resolves to
        // info, with 1000 m accuracy.
        val setLocation = remoteConfig.getBoolean("ad_set_location")
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info = if (locationId == null) null else LocationInfoCollection.getOrNull(locationId)
        if (info != null){
            val position = info.earthPosition
            if (setLocation) {
                val location = Location("yowindow")
                location.latitude = position.latitude.toDouble()
                location.longitude = position.longitude.toDouble()
                location.accuracy = 1000f
                requestBuilder.setLocation(location);
            }
        }

        // Either missing consent or enabled being false makes the request non-personalized, so
        // both checks may call setNonPersonalized.
        val config = YoModel.ad.gdprController as ConsentController?
        if (config != null) {
            if (!config.hasConsent()) {
                requestBuilder.setNonPersonalized()
            }
        }

        if (!enabled) {
            requestBuilder.setNonPersonalized()
        }

        val loader = loaderBuilder.build()
        loader.load(requestBuilder.build())

        // Stored after load starts so that the next loadAd call for this id sees it is loading.
        bannersById.put(id, loader)
    }

    // Sets the "Remove ads" label on the no-ads layout
    private fun setRemoveAdsLabel(id: String) {
        // Each missing piece (view, no-ads layout or label) makes this return quietly.
        val root = viewsById.get(id)
        if (root == null) return
        val noAdsLayout = root.findViewById<View>(R.id.no_ads_layout) ?: return
        val label = noAdsLayout.findViewById<TextView>(R.id.no_ads_label)
        if (label == null) return
        label.setText(Localizer.translate("Remove ads"))
    }

    private fun bindViewHolder(holder: NativeAdViewHolder, data: NativeAdData) {
        holder.getHeadlineView().setText(data.getHeadline())

        val descriptionTextView = holder.getBodyView()
        // Body text size depends on length: up to 40 characters gets 18 dp, 41 to 80 characters
        // gets 14 dp, and anything longer gets 12 dp. For example, a 60-character body gets 14 dp.
        // A null body is shown empty at 12 dp.
        var textSize = 12f
        var s = data.getBody()
        if (s != null) {
            if (s.length <= 40) {
                textSize = 18f
            } else if (s.length <= 80){
                textSize = 14f
            }
        } else {
            s = ""
        }
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        descriptionTextView.setText(s)
        holder.getCallToActionView().setText(data.getCallToAction())

        val drawable = data.icon?.getDrawable()
        // INVISIBLE keeps the icon's space in the layout, unlike the advertiser and rating views,
        // which collapse with GONE.
        if (drawable == null) {
            holder.getIconView().setVisibility(View.INVISIBLE)
        } else {
            holder.getIconView().setImageDrawable(drawable)
            holder.getIconView().setVisibility(View.VISIBLE)
        }

        if (data.getAdvertiser() == null) {
            holder.getAdvertiserView().setVisibility(View.GONE)
        } else {
            holder.getAdvertiserView().setVisibility(View.VISIBLE)
            holder.getAdvertiserView().setText(data.getAdvertiser())
        }

        var adRating: Double? = data.getStarRating()
        // A rating of 0.0 is treated like no rating and hides the stars.
        if (adRating == null || adRating == 0.0) {
            holder.getStarRatingView().setVisibility(View.GONE)
        } else {
            holder.getStarRatingView().setRating(adRating.toFloat())
            holder.getStarRatingView().setVisibility(View.VISIBLE)
        }
        // Hands the data to the holder only after all its views are filled.
        holder.setNativeAd(data)
    }

    // Shared by every no-ads layer; opens the full version offer using the clicked view's context.
    private val noAdsClickListener = View.OnClickListener { view: View -> onNoAdsClick(this, view) }

    // open Buy Full version dialog
    private fun onNoAdsClick(controller: NativeBannerController, view: View) {
        controller.log("onNoAdsClick")
        var context:Context = view.getContext();
        var intent = WeatherIntents.fullVersionOffer(context, 0, false, false)
        view.getContext().startActivity(intent)
    }

    private fun inflateAd(parent: ViewGroup, ad: NativeAdData) {
        // Inflates a fresh ad view holder each time and replaces whatever the container held, so
        // re-rendering does not stack views.
        val inflater = (parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as (LayoutInflater)
        val holder = adManager.createNativeAdViewHolder(inflater)
        val labelView = holder.getAdLabelView()
        // The holder may have no label view; the label is set only when one is present.
        if (labelView != null) {
            labelView.setText("Ad")
        }
        bindViewHolder(holder, ad)
        parent.removeAllViews()
        parent.addView(holder.view)
    }

    private fun renderAd(id: String) {
        log("renderAd: $id");
        // The id must already be bound; checkNotNull throws otherwise.
        val noAdsGroup = checkNotNull(viewsById.get(id));
        val adGroup = noAdsGroup.findViewById<ViewGroup>(R.id.ads_container)
        val ad = nativeAdsById.get(id)
        if (ad != null) {
            inflateAd(adGroup, ad)
        }
        updateVisibility(id)
    }

    private fun updateVisibility(id: String) {
        val ad = nativeAdsById.get(id)
        val noAdsGroup = viewsById.get(id)
        // Ids with no bound view are ignored here.
        if (noAdsGroup == null) return
        log("update: $id")

        val noAdsContainer = noAdsGroup.findViewById<ViewGroup>(R.id.no_ads_layout)
        // "Remove ads" layer is shown only while there is no ad
        noAdsContainer.setVisibility(if (ad != null) View.GONE else View.VISIBLE)
        // The listener is reassigned on each update so the layer stays clickable whenever it is
        // visible.
        noAdsContainer.setOnClickListener(noAdsClickListener)

        if (ad == null) {
            setRemoveAdsLabel(id)
        }
        val adViewContainer = noAdsGroup.findViewById<ViewGroup>(R.id.ads_container)
        adViewContainer.setVisibility(if (ad != null) View.VISIBLE else View.GONE)
    }

    /**
     * Binds the view to the id; renders the ad if present, otherwise starts loading.
     */
    fun bindView(id: String, view: View) {
        log("bindView: $id, $view");
        // Rebinding an id replaces the old view, and later rendering and stops use the new one.
        viewsById.set(id, view)
        // Ad data that is already present is rendered at once, without a new request.
        if (nativeAdsById.containsKey(id)) {
            renderAd(id)
        } else {
            start(id)
        }
    }

    /**
     * Disposes all resources.
     * Clears ad view.
     */
    fun dispose() {
        log("dispose");
        // stopAll must run before the maps are cleared, because stop looks up each id's view to
        // empty its ads container.
        stopAll()
        viewsById.clear()
        bannersById.clear()
        nativeAdsById.clear()
    }

    /**
     * Make logs verbose
     */
    fun setDebugLogging(debugLogging: Boolean) {
        this.debugLogging = debugLogging
    }

    /**
     * Use additional prefix for logs.
     */
    fun setLogPrefix(logPrefix: String) {
        this.logPrefix = logPrefix
    }

    /**
     * Loads ad for the view bound to the given id.
     */
    fun start(id: String) {
        log("start: $id");
        // Visibility is refreshed before loading so the "Remove ads" layer covers the view while
        // the request runs.
        stopped = false;
        updateVisibility(id);
        // replaces non-loaded views with "Remove Ads" layer
        loadAd(id);
    }

    /**
     * Clears banner ad.
     */
    fun stop(id: String) {
        log("stop: $id");
        // Only ids with ad data need cleanup. The ad views are removed from the container before
        // the data is destroyed and forgotten, and visibility then shows the "Remove ads" layer
        // again.
        val ad = nativeAdsById.get(id)
        if (ad != null) {
            // When ad data is present, the id must still be bound; checkNotNull throws otherwise.
            val view = checkNotNull(viewsById.get(id))
            val adContainer = view.findViewById<ViewGroup>(R.id.ads_container)
            adContainer.removeAllViews()
            ad.destroy()
            nativeAdsById.remove(id)
        }
        updateVisibility(id);
        stopped = true
    }

    /**
     * Stops all bound views.
     */
    fun stopAll() {
        // Iterates over a copy of the bound ids.
        val ids = ArrayList(viewsById.keys)
        log("stopAll: ${ids.size}");
        for (id in ids) {
            stop(id)
        }
        stopped = true
    }

    companion object
}
