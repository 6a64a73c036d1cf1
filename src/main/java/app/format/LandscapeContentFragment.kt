/*
 * Hosts the landscape window's lifecycle on the Android side, keeping the main thread and the GL
 * thread in step. The start, resume, content start/stop and dispose hooks start and stop ads,
 * timers, weather refresh and renderer pausing. Work that touches the landscape view is posted to
 * the GL thread through glThreadController, and each posted task first checks isDestroyed(). The
 * pause level is counted in pauseLevel even before the view is ready, and doAfterPreload replays
 * it onto the landscape controller. Two idle timers send the view back to live time and to the
 * home location.
 */
package app.format

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.startup.StartupBase
import yo.lib.mp.model.options.SoundOptions
import app.guides.TimeSwipeTutorialController
import app.guides.TutorialHudSwipeController
import app.guides.TutorialInspectorTouchController
import app.guides.StartupTutorials
import app.holder.DeferredQueue
import app.activity2.PermissionResultCallback
import app.host2.HostApp
import app.main.ActivityInput
import app.main.BackStackController
import app.main.GameLauncher
import app.main.MainFragment
import app.main.MainActivityIntents
import app.main.SplashHandlerTask
import purchase.FullVersionLauncher
import app.time.IdleTimer
import app.core.TimeUtils
import app.core.Action2
import app.core.AnalyticsFacade
import app.services.AppServices
import app.core.ThreadUtils as AppThreads
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.prompt.AnalyticsCategories
import app.debugpanel.AppGlView
import app.sidemenu.SideMenu
import adapi.ConsentController
import render.AndroidRenderer
import app.ads.AdRequest
import app.core.ThreadUtils
import app.bitmap2.BitmapData
import app.bitmap2.BitmapManager
import screenshot.ScreenshotController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import yo.app.view.ads.BannerController
import yo.app.view.ads.InterstitialController
import yo.app.view.ads.NativeInterstitialController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeController

@SuppressLint("RtlHardcoded")
abstract class LandscapeContentFragment(override val context: Context, clientItem: String) : StartupBase(clientItem) {
    lateinit var rootView: View
    lateinit var container: ViewGroup

    /**
     * Only the getters and click handlers cast it to MainFragment, so it must be a MainFragment by
     * the time they run.
     */
    lateinit var fragment: Fragment
        protected set
    val hostLoadedEvent = DeferredQueue<Any?>()
    val landscapeSelectedEvent = DeferredQueue<Any?>()
    private val resetToHomeEvent = DeferredQueue<Any?>()
    val homeResetEvent = DeferredQueue<Any?>()
    var startEvent = DeferredQueue<Any?>()

    /**
     * Re-dispatches the host fragment's deferred-work changes.
     */
    val countEvent = DeferredQueue<Any?>()

    /**
     * The guides shown over the window after its start (the window's [guideController]); the
     * hosting controller sets them.
     */
    var startupTutorials: StartupTutorials
        get() = guideController as StartupTutorials
        set(value) { guideController = value }

    /**
     * The locations the user went through; back returns to the previous one.
     */
    val backStack by lazy { BackStackController(this) }
    private var sideMenu: SideMenu? = null
    private var screenshotController: ScreenshotController? = null
    var activityInput: ActivityInput = ActivityInput()
    /**
     * Runs on each license change. It pushes the new limited-days count to the GL thread and
     * invalidates the stage there.
     */
    private val licenseListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDestroyed()) {
                return
            }
            refreshContent()
        }
    }
    /**
     * homeResetEvent is dispatched even before launch. Only the jump to "#home" on the GL thread
     * waits until isLaunched().
     */
    private val resetToHomeListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            Logger.debug("YoWindow", "onResetToHomeTick")
            homeResetEvent.dispatch(null)
            if (!isLaunched()) return
            glThreadController.postAction(GoHomeTask(this@LandscapeContentFragment))
        }
    }
    val timeSwipeTutorial by lazy { TimeSwipeTutorialController(this) }
    val inspectorTutorial by lazy { TutorialInspectorTouchController(this) }
    val hudSwipeTutorial by lazy { TutorialHudSwipeController(this) }
    private var bannerController: BannerController? = null
    private var hostLoaded = false
    private var interstitialController: InterstitialController? = null
    private var nativeInterstitialController: NativeInterstitialController? = null
    private var locationPermissionController: ConsentController? = null
    private var touchController: TimeSwipeTutorialController? = null
    private var dayNightController: TutorialInspectorTouchController? = null
    private var weatherController: TutorialHudSwipeController? = null
    /**
     * A wall-clock deadline in ms, with -1 meaning unset. While it is set, refreshWeatherIfStale
     * does nothing.
     */
    private var adDeadline: Long = -1
    /** The id of the landscape on show, as the window's landscape host holds it. */
    val landscapeId: String
        get() = glView.landscapeHost.landscape.requireInfo().id

    /** True when a splash ad should be shown on start. */
    private var splashAdPending = false

    /**
     * Created on first use, with the go-live listener attached right away. Timers are stopped when
     * content starts and are restarted only through restartTimers.
     */
    private val momentTimer by lazy {
        val min = 60000L
        val momentTimer = IdleTimer(min, 1)
        momentTimer.onTick.add(momentTickListener)
        momentTimer
    }

    private fun stopMomentTimer() {
        momentTimer.stop()
    }

    /**
     * Built in the same way as momentTimer, but each tick sends the view to the home location
     * instead of live time.
     */
    private val homeResetTimer by lazy {
        val min = 60000L
        val homeResetTimer = IdleTimer(min, 1)
        homeResetTimer.onTick.add(resetToHomeListener)
        homeResetTimer
    }

    init {
        gameController = GameLauncher(this)
        // In builds that are neither lite nor kiosk, a tap is logged, recorded in GeneralOptions,
        // saved with apply() and opens the organizer. Otherwise it opens the landscape chooser.
        actionHandlers.setOnLandscapeButtonTap {
            if (isFinishing()) return@setOnLandscapeButtonTap
            val mainFragment = fragment as MainFragment
            if (!BuildConfig.isLite && !BuildConfig.isKioskMode) {
                val params: MutableMap<String, String> = HashMap()
                params["name"] = "button_open_landscape"
                AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, params)
                GeneralOptions.landscapeButtonTapped()
                YoModel.options.apply()
                mainFragment.landscapeOrganizerController.openOrganizer()
                return@setOnLandscapeButtonTap
            }
            mainFragment.openLandscapeChooser()
        }
        // The sale screen always opens. The discount feature is marked seen at most once, and only
        // for free users while a discount sale is pending and a feature id exists.
        actionHandlers.setOnDiscountButtonTap {
            FullVersionLauncher.openSale(activity, false)
            val discountSaleFeatureId = YoModel.remoteConfig.discountSaleFeatureId
            val wasSeen = discountSaleFeatureId != null && GeneralOptions.wasFeatureSeen(discountSaleFeatureId)
            if (YoModel.isFree() && YoModel.remoteConfig.isDiscountSalePending && !wasSeen && discountSaleFeatureId != null) {
                GeneralOptions.markFeatureSeen(discountSaleFeatureId)
            }
        }
    }

    /**
     * Runs on the main thread. It applies the volume, pushes limited days, starts listening for
     * license changes and refreshes stale weather. It then runs one-time upgrades, possibly starts
     * the interstitial, and possibly shows the splash ad.
     */
    override fun doStart() {
        AppThreads.getMainThread().checkThread()
        if (startType == 2) {
            val volume = SoundOptions.volume
            soundManager.setVolume(volume)
        }
        updateLimitedDays()
        YoModel.licenseManager.onChange.add(licenseListener)
        refreshWeatherIfStale()
        val startTask = SplashHandlerTask(this)
        setStartTask(startTask)
        val options = GeneralOptions
        // The flag is set before discardDigests runs, so this upgrade happens only once. If both
        // conditions hold, digests are discarded twice in the same start.
        if (options.installVersionCode < 461 && !options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardDigests()
        }
        if (options.installVersionCode < 535 && !options.wereRegionsUpgradedForYoWindow_2_7) {
            Logger.debug("YoWindow", "Upgrading regions")
            options.wereRegionsUpgradedForYoWindow_2_7 = true
            discardDigests()
        }
        // Only the splash-ad debug switch stops this. shouldSkipSplashAd is not consulted here.
        if (startType == 1 && !DebugOptions.isSplashAdsDisabled) {
            getOrCreateInterstitial().start()
        }
        // Show the splash ad if one was requested
        if (splashAdPending && !isFinishing() && !isPaused && !shouldSkipSplashAd()) {
            // showSplashAd clears splashAdPending, so a later start shows nothing unless
            // setSplashAdPending(true) is called again.
            showSplashAd()
        }

        onStarted.dispatch(null)
    }

    /**
     * Returns true when the splash ad must not be shown.
     */
    private fun shouldSkipSplashAd(): Boolean {
        // Each check returns as soon as it decides. A debug switch, or a start of type 1 that
        // names a location, skips the ad outright.
        if (DebugOptions.isSplashAdsDisabled) return true
        if (startType == 1 && activityInput.locationId != null) return true
        // The time window applies only when no native ad is loaded. It uses the timestamp that
        // showSplashAd records when it falls back to the interstitial.
        if (!(YoModel.ad.nativeSplashOwner as AdRequest).hasAd()) {
            val timestamp = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
            val timeoutSec = HostApp.getInstance().settings.getLong("psi_buy_unlimited_timeout_sec")
            // Example: with a timeout of 3600 s and a timestamp 1,000,000 ms ago, now is before
            // timestamp plus 3,600,000, so the ad is skipped.
            if (!TimeUtils.isUnset(timestamp) && TimeUtils.nowGmt() < timestamp + timeoutSec * 1000) {
                return true
            }
        }
        return false
    }

    private fun contentReady() {
    }

    private fun startBannerController() {
        val bannerController = BannerController(this)
        bannerController.start()
        this.bannerController = bannerController
    }

    /**
     * Takes the stage's orientation (1 portrait, 2 landscape) as the window's [orientation]; the
     * tablet's HUD calls it at the start of each layout.
     */
    fun refreshLayout() {
        orientation = glView.stage.orientation
    }

    /**
     * The limited-days push and the stage invalidation both run later on the GL thread. The
     * invalidation is skipped if the window is destroyed by then.
     */
    private fun refreshContent() {
        updateLimitedDays()
        glThreadController.postAction(object : Action2 {
            override fun run() {
                if (isDestroyed()) return
                val stage = landscapeView.screen
                stage.invalidate()
            }
        })
    }


    override fun doStop() {
    }

    /**
     * Calls after the first find isDestroyed() true and return. glModel and landscapeView are
     * disposed only if the window launched. Each owned controller is disposed or stopped and then
     * nulled.
     */
    override fun dispose() {
        if (StartupBase.isDebug) Logger.debug("YoWindow", "YoWindow.dispose(), this=" + this)
        // The base shuts the GL thread down first, then the window's own parts are torn down, once.
        if (isDestroyed()) return
        super.dispose()
        // `glModel` and `landscapeView` are only touched when launched, because they may not
        // exist before launch.
        if (isLaunched()) {
            glModel.dispose()
        }
        locationPermissionController?.dispose()
        locationPermissionController = null
        bannerController?.dispose()
        bannerController = null
        interstitialController?.dispose()
        interstitialController = null
        nativeInterstitialController?.dispose()
        nativeInterstitialController = null
        dayNightController?.stop()
        dayNightController = null
        weatherController?.stop()
        weatherController = null
        touchController?.release()
        touchController = null
        textureAtlas?.dispose()
        textureAtlas = null
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (isLaunched()) {
            landscapeView.dispose()
        }
        if (soundEnabled) {
            soundManager.release()
        }
        // Listeners are removed before the timers are stopped, so no late tick can post GoLiveTask
        // or GoHomeTask.
        momentTimer.onTick.remove(momentTickListener)
        momentTimer.stop()
        homeResetTimer.onTick.remove(resetToHomeListener)
        homeResetTimer.stop()
        // The leak check is posted so that it runs after the current main-thread work.
        AppThreads.getMainThread().post(LeakReporter)
    }

    private object LeakReporter : () -> Unit {
        override fun invoke() {
            // It reports only in debug builds, and not while the host app is shutting down.
            if (!BuildConfig.isDebug || HostApp.getInstance().isShuttingDown()) return
            if (BitmapManager.hasItems) {
                Logger.debug(
                    "YoWindow",
                    ("\n        BitmapManager...\n        " + BitmapManager.describe() + "\n        ").trimIndent()
                )
                CrashReporter.setStringKey("items", BitmapManager.describe())
                Logger.warning("YoWindow.dispose() Items left in BitmapManager")
            }
            if (BitmapData.count > 0) {
                val bitmapData = BitmapData.Companion
                Logger.debug(
                    "YoWindow",
                    ("\n        RsBitmap.keys...\n        " + bitmapData.dumpKeys() + "\n        ").trimIndent()
                )
                CrashReporter.setStringKey("buffers", bitmapData.dumpKeys())
                Logger.warning("YoWindow.dispose() Pixel buffers left in memory.")
            }
        }
    }

    /**
     * Clears the server digest of every known location. It then saves the collection with apply()
     * so the cleared state persists.
     */
    private fun discardDigests() {
        Logger.debug("YoWindow", "YoWindow.discardDigestsForAllLocations()...")
        val locationInfoCollectionValues = LocationInfoCollection.map.values
        for (info in locationInfoCollectionValues) {
            val serverInfo: ServerLocationInfo = info.serverInfo
            Logger.debug("YoWindow", "digest discarded: " + serverInfo.id + ", " + serverInfo.name)
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    /**
     * An interval of -1 turns the refresh off, and an unset download time also skips it. Example:
     * with an interval of 1,800,000 ms and a download 2,000,000 ms ago, 1,800,000 >= 2,000,000 is
     * false, so loadWeather runs.
     */
    private fun refreshCurrentWeather() {
        val baseWeatherRefreshInterval = HostApp.getInstance().settings.getDownloadTimeoutMs("current")
        if (baseWeatherRefreshInterval == -1L) return
        val current: CurrentWeather = glModel.location.weather.current
        val now = TimeUtils.nowGmt()
        val downloadGmt = current.downloadGmt
        if (TimeUtils.isUnset(downloadGmt)) return
        if (baseWeatherRefreshInterval >= now - downloadGmt) return
        current.loadWeather(false, true, false)
    }

    /**
     * Follows the same rule as refreshCurrentWeather but measures from the long-term forecast
     * download time.
     */
    private fun refreshForecast() {
        val baseWeatherRefreshInterval = HostApp.getInstance().settings.getDownloadTimeoutMs("forecast")
        if (baseWeatherRefreshInterval == -1L) return
        val forecast: ForecastWeather = glModel.location.weather.forecast
        val now = TimeUtils.nowGmt()
        val downloadLongtermGmt = forecast.downloadLongtermGmt
        if (TimeUtils.isUnset(downloadLongtermGmt)) return
        if (baseWeatherRefreshInterval >= now - downloadLongtermGmt) return
        forecast.loadWeather(false, true, false)
    }

    private fun refreshWeatherIfStale() {
        // A pending deadline set by handleIntent holds back both refreshes until doResume clears
        // it.
        if (adDeadline != -1L) return
        refreshCurrentWeather()
        refreshForecast()
    }

    private fun stopHomeResetTimer() {
        homeResetTimer.stop()
    }

    /**
     * Resets both timers before starting them, so each counts a full period from this call.
     */
    fun restartTimers() {
        momentTimer.reset()
        momentTimer.start()
        homeResetTimer.reset()
        homeResetTimer.start()
    }


    /**
     * A call from another thread re-posts itself and returns at once. On the main thread it throws
     * before preload finishes, ignores a null id, and throws for ids starting with "content" when
     * the build disallows them.
     */
    fun openLandscape(landscapeId: String?, keepScrollState: Boolean) {
        // A call from another thread (the GL thread's dialog) is handed on to the main thread.
        val mainThread = ThreadUtils.getMainThread()
        if (!mainThread.isOwnerThread()) return mainThread.post { openLandscape(landscapeId, keepScrollState) }
        if (!isReady()) throw IllegalStateException("still preloading")
        if (landscapeId == null) return
        if (!BuildConfig.allowContentLandscapes && landscapeId.startsWith("content")) {
            throw IllegalArgumentException("content landscape is NOT supported at this level")
        }
        // The model selection happens on the main thread, where the location infos live. The view
        // opens the landscape later on the GL thread.
        glModel.location.mainSelectLandscape(landscapeId)
        glThreadController.postAction(object : Action2 {
            override fun run() {
                if (isDestroyed()) return
                loadLandscape(landscapeId, false)
            }
        })
    }

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionResultCallback)

    abstract fun onSelectorPositionChanged(health: Int)

    abstract fun requestStoragePermission(callback: PermissionResultCallback)
    /**
     * requireActivity() throws when the fragment is not attached to an activity.
     */
    val activity: Activity
        get() {
            val activity: Activity =
                fragment.requireActivity() as Activity
            return activity
        }

    val landscapeView: AppGlView
        get() = glView as AppGlView

    /**
     * GoLive action
     */
    private val momentTickListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // Ticks before launch are dropped. Otherwise the jump to live time runs on the GL
            // thread.
            if (!isLaunched()) return
            glThreadController.postAction(GoLiveTask(this@LandscapeContentFragment))
        }
    }

    /**
     * Read straight from the landscape host's context, so glView must already exist.
     */
    fun getMomentController(): MomentController {
        return glView.landscapeHost.context.momentController
    }


    /**
     * The controller is only touched once ready, and pauseLevel always changes. Example: dLevel =
     * -2 calls resume() twice and lowers pauseLevel by 2. Before ready, only the count moves, and
     * doAfterPreload later applies it.
     */
    override fun addPauseLevel(dLevel: Int) {
        if (isReady()) {
            val landscapeRule: LandscapeController = landscapeView.screen.landscapeController
            val count = Math.abs(dLevel)
            var i = 0
            while (i < count) {
                if (dLevel > 0) {
                    landscapeRule.pause()
                } else {
                    landscapeRule.resume()
                }
                i++
            }
        }
        pauseLevel = pauseLevel + dLevel
    }

    /**
     * Any listener on resetToHomeEvent receives this as a plain signal with a null value.
     */
    fun notifyResetRequested() {
        resetToHomeEvent.dispatch(null)
    }

    /**
     * Every intent clears the deadline. A weather intent sets it to now plus 300,000 ms, which
     * blocks stale-weather refresh until doResume sees it has passed.
     */
    fun handleIntent(intent: Intent) {
        adDeadline = -1
        if (MainActivityIntents.isWeatherIntent(intent)) {
            adDeadline = TimeUtils.nowGmt() + 5 * 60 * 1000
        }
    }

    fun isPsiDisplayDue(): Boolean {
        val remoteConfig = HostApp.getInstance().settings
        val now = TimeUtils.nowGmt()
        val psiDisplayTimeoutSec = remoteConfig.getLong("psi_display_timeout_sec")
        val psiDisplayTimestamp: Long = AdsSettings.INSTANCE.psiDisplayTimestamp
        // Due when no display was ever recorded, or when more than psi_display_timeout_sec seconds
        // have passed. showSplashAd records that time.
        return TimeUtils.isUnset(psiDisplayTimestamp) ||
                now > psiDisplayTimestamp + psiDisplayTimeoutSec * 1000
    }

    fun handleBackPressed(): Boolean {
        AppThreads.getMainThread().checkThread()
        // Returns false before start without touching the back stack. Otherwise it returns whether
        // the stack could go back.
        return isStarted() && backStack.popBackStack()
    }

    fun startBanner() {
        startBannerController()
    }

    fun isHostLoaded(): Boolean = hostLoaded

    /**
     * Sets the flag before dispatching, so listeners that call isHostLoaded() already see true.
     */
    fun onHostLoaded() {
        if (StartupBase.isDebug) Logger.debug("YoWindow", "YoWindow.onHostLoaded()")
        hostLoaded = true
        hostLoadedEvent.dispatch(null)
    }

    override fun doPause() {
    }

    override fun doResume() {
        // An expired deadline is cleared here first, so the weather check below can run on this
        // same resume.
        if (adDeadline != -1L && TimeUtils.nowGmt() > adDeadline) {
            adDeadline = -1
        }
        if (isStarted()) {
            refreshWeatherIfStale()
        }
    }

    /**
     * Stops both idle timers, then unpauses the renderer and resumes the surface on the main
     * thread. Only after that does the GL thread lower the pause level by one and resume play.
     */
    override fun doStartContent() {
        stopMomentTimer()
        stopHomeResetTimer()
        (landscapeView.screen.requireStage().renderer as AndroidRenderer).setPaused(false)
        landscapeView.surfaceView.onResume()
        glThreadController.postAction(object : Action2 {
            override fun run() {
                if (isDestroyed()) return
                addPauseLevel(-1)
                glView.landscapeHost.setPlay(true)
            }
        })
    }

    /**
     * Works in the reverse order of doStartContent. The GL thread raises the pause level and stops
     * play first, then the renderer and surface are paused on the main thread.
     */
    override fun doStopContent() {
        glThreadController.post(object : () -> Unit {
            override
            operator fun invoke() {
                if (isDestroyed()) return

                if (StartupBase.isDebug) Logger.debug("YoWindow", "YoWindow.stopContent(), before requestPause()")
                addPauseLevel(1)
                glView.landscapeHost.setPlay(false)
                AppThreads.getMainThread().post(PauseRendererTask(this@LandscapeContentFragment))
            }
        })
    }

    /**
     * Skips the work if the window was resumed in the meantime, so a late task cannot pause a
     * renderer that doStartContent has already restarted.
     */
    private class PauseRendererTask internal constructor(private val outer_: LandscapeContentFragment) : () -> Unit {
        override
        operator fun invoke() {
            if (outer_.isDestroyed() || !outer_.isPaused) return
            check(outer_.isReady(), { "Check failed." })
            outer_.landscapeView.surfaceView.onPause()
            (outer_.landscapeView.screen.requireStage().renderer as AndroidRenderer).setPaused(true)
        }
    }

    fun getInterstitialController(): InterstitialController? {
        return interstitialController
    }

    fun getLocationPermissionController(): ConsentController? {
        return locationPermissionController
    }

    fun setLocationPermissionController(controller: ConsentController?) {
        locationPermissionController = controller
    }

    /** Requests a splash ad to be shown on start. */
    fun setSplashAdPending(pending: Boolean) {
        splashAdPending = pending
    }

    /**
     * Created on first call from the MainFragment host and reused after that, so the result is
     * never null.
     */
    fun getNativeInterstitialController(): NativeInterstitialController {
        val mainFragment = fragment as MainFragment
        if (nativeInterstitialController == null) {
            nativeInterstitialController = NativeInterstitialController(mainFragment)
        }
        return nativeInterstitialController!!
    }

    /**
     * Created lazily and cached, like getSideMenu and getOrCreateInterstitial.
     */
    fun getScreenshotController(): ScreenshotController {
        var screenshotController = screenshotController
        if (screenshotController == null) {
            screenshotController = ScreenshotController(this)
            this.screenshotController = screenshotController
        }
        return screenshotController
    }

    fun getSideMenu(): SideMenu {
        var sideMenu = sideMenu
        if (sideMenu == null) {
            sideMenu = SideMenu(this)
            this.sideMenu = sideMenu
        }
        return sideMenu
    }

    /**
     * Logs and reports a missing UI atlas but goes on, while a landscape without info fails the
     * check and throws.
     */
    override fun doAfterPreload() {
        val landscapePreloadTask = preloadTask as PreloadTask
        val uiAtlas = landscapePreloadTask.uiLoadTask.atlas
        if (uiAtlas == null) {
            Logger.warning("uiAtlas is null")
            CrashReporter.recordException(IllegalStateException("uiAtlas is null"))
        }
        val landscape: Landscape = landscapePreloadTask.landscape
        check(landscape.getInfo() != null, {
            ("landscape.info is null, landscape=" + landscape
                    + ", landscape.isDisposed()=" + landscape.isDisposed()
                    + ", landscape.isLoaded()=" + landscape.isLoaded())
        })
        val landscapeRule: LandscapeController = landscapeView.screen.landscapeController
        // Replays the pauses counted while addPauseLevel could not reach the controller. Example:
        // a pauseLevel of 2 calls pause() twice.
        val count = pauseLevel
        var i = 0
        while (i < count) {
            landscapeRule.pause()
            i++
        }
        val moment: Moment = glView.landscapeHost.context.moment
        val localDay = activityInput.date
        val localTime = activityInput.time
        // A value of 0 means no date or time was given, so the moment keeps its current value.
        if (localDay != 0L) {
            moment.setLocalDay(localDay)
        }
        if (localTime != 0L) {
            moment.setLocalTime(localTime)
        }
        moment.dispatchChanged()
        contentReady()
        // Preloading ends in a later main-thread task, which is skipped if the window is destroyed
        // first.
        AppThreads.getMainThread().post(object : () -> Unit {
            override
            operator fun invoke() {
                if (isDestroyed()) return
                setPreloading(false)
            }
        })
    }

    private inner class GoHomeTask internal constructor(private val outer_: LandscapeContentFragment) : Action2 {
        override fun run() {
            // Selects the home location with false as the second argument.
            outer_.selectLocation("#home", false)
        }
    }

    private class GoLiveTask internal constructor(private val outer_: LandscapeContentFragment) : Action2 {
        override fun run() {
            outer_.glView.landscapeHost.context.momentController.goLive()
        }
    }

    private fun updateLimitedDays() {
        // The count is read on the calling thread, then applied to the weather controller on the
        // GL thread.
        val days = YoModel.licenseManager.limitedDaysCount
        glThreadController.post((object : () -> Unit {
            override
            operator fun invoke() {
                if (isDestroyed()) return
                glView.landscapeHost.context.momentModel.weatherController.setLimitedDaysCount(days)
            }
        }))
    }

    private fun showSplashAd() {
        // The display time is recorded whichever ad is used. The buy-unlimited time is recorded
        // only on the interstitial fallback, and shouldSkipSplashAd reads it later.
        AdsSettings.INSTANCE.timestampPsiDisplay()
        splashAdPending = false
        if ((YoModel.ad.nativeSplashOwner as AdRequest).hasAd()) {
            getNativeInterstitialController().openDialog(onAdClosed)
        }
        else {
            getOrCreateInterstitial().showYoInterstitial(onAdClosed)
            AdsSettings.INSTANCE.timestampPsiBuyUnlimited()
        }
    }

    private fun getOrCreateInterstitial(): InterstitialController {
        var interstitialController = interstitialController
        if (interstitialController == null) {
            interstitialController = InterstitialController(this)
            this.interstitialController = interstitialController
        }
        return interstitialController
    }

    // Nothing to do once the ad is closed.
    private val onAdClosed: Runnable = Runnable { }

    companion object
}
