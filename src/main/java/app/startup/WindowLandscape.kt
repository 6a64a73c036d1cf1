/*
 * Controls the window's landscape. It sets the context's name, style, mode and parallax at
 * construction and listens to the shared options model while loaded. Each time a landscape opens,
 * it checks premium trial days. Opening a premium landscape under a free license, when it is not
 * unlocked and its trial has begun, runs checkTrial. checkTrial counts down one day per elapsed
 * day and reports through notifyCallback. Options-model changes are snapshotted as JSON and stored
 * on the background thread by PelsaLixSaver.
 */
package app.startup

import kotlinx.serialization.json.JsonElement
import app.observable.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeView
import settings.AppSettings.DeviceType
import rs.lib.mp.event.EventListener
import app.core.TimeUtils
import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralOptions

class WindowLandscape(private val win: AppWindow, host: LandscapeHost, landscapeContext: LandscapeContext) :
    LandscapeController(host, landscapeContext) {
    /**
     * Receives the landscape id and whether the trial had never started before this check. It is a
     * no-op until a caller assigns one.
     */
    var notifyCallback: (String, Boolean) -> Unit = NoOpNotifyCallback
    /**
     * A single instance is kept, so dispose removes the same object that load added.
     */
    private val pelsaLixListener = PelsaLixSaver(host)

    object NoOpNotifyCallback : Function2<String, Boolean, Unit> {
        override fun invoke(p1: String, p2: Boolean) {}
    }

    init {
        context.name = "Window"
        context.styleName = "clip"
        context.mode = this.win.landscapeMode
        // Parallax starts on for non-phones; prepareRenderSettings later applies the option and
        // build flag.
        context.setParallaxEnabled(!DeviceType.isPhone())
    }

    /**
     * Takes one trial day off once more than a day has passed since the stored timestamp. For
     * example, a counter of 3 with a 30-hour-old timestamp becomes 2, and the timestamp moves to
     * now. A missing info throws, and a negative counter is reported and reset to zero.
     */
    private fun checkTrial(id: String) {
        val info = LandscapeInfoCollection.get(id)
        if (info == null) {
            throw IllegalStateException("Required value was null.".toString())
        }
        var trialDaysCounter = info.trialDaysCounter
        var notify = false
        if (trialDaysCounter < 0) {
            CrashReporter.report(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }
        val trialTimestamp = info.trialTimestamp
        val now = TimeUtils.currentTimeMillis()
        // An unset timestamp means the trial starts with this call, so the user is always
        // notified.
        if (TimeUtils.isUnset(trialTimestamp)) {
            notify = true
        } else {
            // One trial day is used up per elapsed day
            val d = 86400000
            // Only one day is taken per call, however many days passed, because the timestamp is
            // then reset to now.
            if (now - trialTimestamp > d && trialDaysCounter > 0) {
                trialDaysCounter -= 1
                info.trialDaysCounter = trialDaysCounter
                info.trialTimestamp = now
                // A mid-trial day change notifies only for trials that are not rewarded.
                if (trialDaysCounter != 0 && !info.isRewardedTrial) {
                    notify = true
                }
            }
        }

        // A timestamp later than now would keep the elapsed time negative, so it is reset to now
        // just like an unset one.
        if (TimeUtils.isUnset(trialTimestamp) || trialTimestamp > now) {
            info.trialTimestamp = now
        }
        // This is written and applied even when unchanged, which persists the zero taken from a
        // negative counter.
        info.trialDaysCounter = trialDaysCounter
        info.apply()
        // An exhausted trial notifies on every open.
        if (trialDaysCounter == 0) {
            notify = true
        }

        val manifestName = if (info.hasManifest) info.manifest.name else "?"
        Logger.info("$manifestName, oldTimestamp=${TimeUtils.formatTimestamp(trialTimestamp)}, trialDaysCounter=${info.trialDaysCounter}, notify=$notify")
        if (notify) {
            // The flag is read from the timestamp as it was before this call, so it is true only
            // on the first check.
            this.notifyCallback.invoke(id, TimeUtils.isUnset(trialTimestamp))
        }
    }

    override fun load(landscape: Landscape) {
        super.load(landscape)
        this.host.name = "Window.host"
        PelsaLixOptions.pelsaLixModel.onChange.add(this.pelsaLixListener)
    }

    override fun dispose() {
        // Removal happens only when the listener is present, so dispose without a prior load
        // removes nothing.
        val model = this.context.pelsaLixModel
        if (model.onChange.hasListener(this.pelsaLixListener)) {
            model.onChange.remove(this.pelsaLixListener)
        }
        super.dispose()
    }

    override fun onLandscapeOpened(landscapeId: String) {
        // This must run on the background thread. The sky landscape and landscape mode 2 skip
        // trial checks entirely.
        TimeUtils.getBackgroundThread().assertThread()
        if (landscapeId == "com.yowindow.sky") {
            return
        }
        val model = YoModel
        val locationManager = model.locationManager
        val selectedId = locationManager.selectedId
        var isHome = model.landscapeManager.findLandscapeIdForLocationId(selectedId) == "#random"
        val landscapeMode = this.win.landscapeMode
        if (landscapeMode == 2) {
            return
        }
        val info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            throw IllegalStateException("Required value was null.".toString())
        }
        val licenseManager = model.licenseManager
        // The landscape counts as unlocked when the selected location's landscape id is "#random",
        // or when it is native and the license allows all native landscapes.
        val unlocked = isHome || (info.isNative && licenseManager.allNativeLandscapesAllowed())
        if (info.isPremium && licenseManager.isFree() && !DebugOptions.isLandscapesLockingDisabled && !unlocked) {
            // Only a trial already begun is checked. With a zero counter and an unset timestamp,
            // checkTrial is skipped.
            if (info.trialDaysCounter != 0 || !TimeUtils.isUnset(info.trialTimestamp)) {
                this.checkTrial(landscapeId)
            }
        }
    }

    /**
     * Parallax is recomputed from the general option and the build flag and set on the host's
     * thread through postAction. On phones it is left as is.
     */
    override fun prepareRenderSettings() {
        val isParallax = GeneralOptions.parallax.isEnabled && !BuildConfig.parallaxDisabled
        if (!DeviceType.isPhone()) {
            this.host.threadController.postAction(object : Action2 {
                override fun run() {
                    this@WindowLandscape.host.context.setParallaxEnabled(isParallax)
                }
            })
        }
    }

    override fun getLandscapeView(): LandscapeView {
        return host.landscape.getLandscapeView()
    }

    /**
     * The model is written to a fresh map on the calling thread, and only that snapshot is handed
     * to the background thread for storing.
     */
    class PelsaLixSaver(private val host: LandscapeHost) : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val model = this.host.context.pelsaLixModel
            val jsonMap = LinkedHashMap<String, JsonElement>()
            model.writeJson(jsonMap)
            TimeUtils.getBackgroundThread().post(SavePelsaLixMapAction(jsonMap))
        }

        /**
         * When run, it replaces the stored options map with the snapshot.
         */
        class SavePelsaLixMapAction(private val map: Map<String, JsonElement>) : Function0<Unit> {
            override fun invoke() {
                PelsaLixOptions.jsonMapParcel = this.map
            }
        }
    }
}
