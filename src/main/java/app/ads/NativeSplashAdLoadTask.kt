/*
 * Loads one native ad for an AdRequest as a Task2, optionally bounded by a timeout. doStart starts
 * a one-tick IdleTimer when timeoutMillis is nonzero. It then finishes at once if the request
 * already holds an ad; otherwise it builds a loader with location and consent settings and starts
 * it. When the timer fires, the task finishes with a "timeout" error and logs an analytics event,
 * and doFinish detaches and stops the timer.
 */
package app.ads

import android.location.Location
import app.core.AnalyticsFacade
import app.core.AppHolder
import app.core.Logger
import app.debug2.Localizer
import app.time.IdleTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import adapi.AdEventListener
import adapi.AdLoadCallback
import adapi.NativeAd
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * [rs.lib.mp.task.Task2] that loads native ad.
 * Finishes when succes or error loading.
 */
class NativeSplashAdLoadTask(private val owner: AdRequest) : Task2() {
    /**
     * Holds the loader created by the last doStart.
     */
    private var ad: NativeAd? = null

    /**
     * Time in ms
     */
    @JvmField
    var timeoutMillis: Long = 0

    /**
     * Created only when timeoutMillis is nonzero at doStart. timeoutMillis must therefore be set
     * before the task starts and left unchanged, because doFinish tests the same value before
     * touching this lateinit field.
     */
    private lateinit var timeoutTimer: IdleTimer

    /**
     * errorFinish runs first, and then the analytics event with result "timeout" is logged.
     */
    private val timeoutListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            errorFinish(RsError("timeout", Localizer.translate("Error")))
            val analytics = HashMap<String, String>()
            analytics.put("result", "timeout")
            AnalyticsFacade.logEvent("post_splash_interstitial_load", analytics)
        }
    }

    override fun doFinish(e: TaskEvent) {
        Logger.info("NativeSplashAdLoadTask.doFinish()");
        // Checked again so that the lateinit timer is only touched when doStart created it.
        if (timeoutMillis != 0L) {
            timeoutTimer.onTick.remove(timeoutListener);
            timeoutTimer.stop();
        }
    }

    override fun doStart() {
        Logger.info("NativeSplashAdLoadTask.doStart()")

        if (timeoutMillis != 0L) {
            timeoutTimer = IdleTimer(timeoutMillis, 1)
            timeoutTimer.onTick.add(timeoutListener)
            timeoutTimer.start()
        }

        // already loaded
        if (owner.hasAd()) {
            // The timer has already been started before this early finish.
            done()
            return
        }

        val activity = AppHolder.instance.context
        val adManager = AdServices.get()
        val loaderBuilder = adManager.createNativeAdLoader(activity, owner.adId)
                .setLoadCallback(object : AdLoadCallback {})
                .setEventListener(loadListener)

        val requestBuilder = AdServices.get().createRequestBuilder()

        val locationManager = YoModel.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        // A resolved id is looked up with get rather than getOrNull, and the remote flag is read
        // only when an id exists.
        if (locationId != null) {
            val setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
            val position = LocationInfoCollection.get(locationId).earthPosition
            if (setLocation) {
                val location = Location("yowindow")
                location.latitude = position.latitude.toDouble()
                location.longitude = position.longitude.toDouble()
                location.accuracy = 1000f
                requestBuilder.setLocation(location)
            }
        }

        // A null config leaves the request personalized.
        val config = owner.config
        if (config != null) {
            if (!config.hasConsent()) {
                requestBuilder.setNonPersonalized()
            }
        }

        val loader = loaderBuilder.build()
        loader.load(requestBuilder.build())
        this.ad = loader
    }

    private val loadListener = object : AdEventListener {
    }

    override fun doCancel() {
    }
}
