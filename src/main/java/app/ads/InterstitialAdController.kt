/*
 * Loads and shows one interstitial ad through a loader obtained from AdServices on first use. load
 * marks the controller as started, builds a request with optional location and consent settings,
 * and hands it to the loader. isLoaded and isLoading report the loader's state only after load has
 * been called. show must come after load, because it throws while the controller has not been
 * started.
 */
package app.ads

import adapi.AdEventListener
import adapi.InterstitialAdLoader
import adapi.ConsentController
import adowner.InterstitialOwner
import android.app.Activity
import android.location.Location
import app.holder.DeferredQueue
import app.prompt.Log2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Controller for interstitial ads.
 *
 * @param adId identifier of the ad to create
 * @param adConfig GDPR controller, may be null.
 */
class InterstitialAdController(private val adId: String, private val adConfig: ConsentController?) : InterstitialOwner() {
    private var loaded = false
    private var started = false
    private val listener = object : AdEventListener {
    }
    /**
     * Created lazily on first access, which happens inside load through the isLoaded check, with
     * the listener attached before any request is made.
     */
    private val loader: InterstitialAdLoader by lazy {
        val loader = AdServices.get().createInterstitialLoader(adId)
        loader.setListener(listener)
        loader
    }
    private val onErrorCallbacks = DeferredQueue<Any>()
    val onLoadedCallbacks = DeferredQueue<Any>()

    val isLoaded: kotlin.Boolean
        get() {
            return started && loader.isLoaded()
        }

    val isLoading: kotlin.Boolean
        get() {
            return started && loader.isLoading()
        }

    fun load() {
        // Set before the state checks so that isLoaded and isLoading consult the loader instead of
        // returning false.
        started = true
        if (loaded) return
        val builder = AdServices.get().createRequestBuilder()
        if (this.isLoaded) {
            throw IllegalStateException("Already loaded")
        }
        if (this.isLoading) {
            throw IllegalStateException("Loading is in progress")
        }
        val model = YoModel
        // Location is attached only when the remote flag is on and the selected location resolves
        // to known info, always with a fixed 1000 m accuracy.
        val setLocation = model.remoteConfig.getBoolean("ad_set_location")
        val locationId = model.locationManager.resolveId(model.locationManager.selectedId)
        val info = if (locationId == null) null else LocationInfoCollection.getOrNull(locationId)
        if (info != null) {
            val position = info.earthPosition
            if (setLocation) {
                val location = Location("yowindow")
                location.latitude = position.latitude.toDouble()
                location.longitude = position.longitude.toDouble()
                location.accuracy = 1000f
                builder.setLocation(location)
            }
        }
        // A null controller leaves the request personalized; only a controller that reports no
        // consent switches it to non-personalized.
        if (adConfig != null && !adConfig.hasConsent()) {
            builder.setNonPersonalized()
        }
        val request = builder.build()
        loader.load(request)
    }

    /**
     * Shows this ad.
     */
    fun show(activity: Activity) {
        if (!started) throw RuntimeException("interstitial is null, AdmobInterstialOwnder disposed")
        // An unloaded ad only logs an error here; show is still forwarded to the loader.
        if (!loader.isLoaded()) {
            Log2.error("Interstitial is not loaded yet")
        }
        loader.show(activity)
    }
}
