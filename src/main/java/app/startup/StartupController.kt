/*
 * Drives app startup as a task group that stays open until the stage, UI atlas, location and
 * landscape are ready. doStart arms a one-shot launch watchdog. setupStage builds the model, view,
 * wait screen and a preload group holding core textures, the UI atlas task and a location gate.
 * Location detection or a subclass load task leads to onLocationInfoKnown, which resolves a
 * landscape for "#home". Selection may come before or after setupStage: locationPending and
 * startupActive cover both orders. The gate is marked done only after the landscape load is queued
 * into the preload group.
 */
package app.startup

import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.Action2
import app.core.TimeUtils
import settings.AppSettings.DeviceType
import app.permission.LocationPermissions
import app.observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.gl.ui.UiStyleRegistry
import app.time.IdleTimer
import app.util.StringUtils
import waitscreen.WaitScreenController
import yo.lib.mp.gl.core.TextureAtlasTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeLoadTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.PelsaLixOptions
import view.GlView

/**
 * Many members are lateinit, so methods reading launchStuckTimer, locationId, preloadTask or
 * mainLoadLandscapeTask assume doStart, loadLandscapeForLocation or setupStage has already run.
 */
abstract class StartupController(val window: StartupBase) : TaskGroup() {

    /**
     * Never set in this class; while true, restartLaunchStuckTimer does nothing.
     */
    protected var timerStopped = false

    /**
     * Watchdog assigned in doStart; its tick listener reports a "Launch stuck" exception after
     * 60000 ms of startup.
     */
    lateinit var launchStuckTimer: IdleTimer

    private lateinit var preloadTask: TaskGroup
    lateinit var uiLoadTask: TextureAtlasTask

    /**
     * setupUi reads the loaded atlas, so it is skipped when this controller already finished or
     * the atlas task was cancelled or failed.
     */
    private val uiLoadFinishListener = object : Task2.TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (isFinished || task.isCancelled || task.error != null) {
                Logger.info("glOnUiLoadFinish() skipped")
                return
            }
            setupUi()
        }

    }

    /**
     * Gate inside preloadTask, started in setupStage and marked done only in
     * onWaitLocationSelected, after the landscape load is queued.
     */
    private lateinit var locationSelectedTask: ActionTask
    lateinit var locationId: String
    /**
     * Set by loadLandscapeForLocation; if a location resolves before setupStage runs, setupStage
     * sees this flag and calls onLocationSelected itself.
     */
    private var locationPending = false
    lateinit var landscapeContext: LandscapeContext
    /**
     * Makes onLocationSelected run once; a second call is reported, not repeated.
     */
    private var locationKnown = false
    protected lateinit var mainLoadLandscapeTask: ActionTask
    lateinit var landscapeId: String
    /**
     * Last landscape task queued by loadLandscape; the landscape getter throws until one is set.
     */
    private var landscapeLoadTask: LandscapeLoadTask? = null

    /**
     * The UI atlas task gets one child loading the "ui/tutorial" atlas; its atlas goes to the
     * window only on success, and a failure leaves window.textureAtlas unchanged.
     */
    private fun createUiLoadTask(): TextureAtlasTask {
        val renderStage = window.glView.renderStage
        val result = TextureAtlasTask(renderStage)
        result.name = "App.uiLoadTask"

        val tutorialAtlasLoadTask = TextureAtlasLoadTask(renderStage, "ui/tutorial", 2)
        tutorialAtlasLoadTask.onFinishCallbackFun = {
            if (tutorialAtlasLoadTask.isSuccess) {
                window.textureAtlas = tutorialAtlasLoadTask.atlas
            }
        }
        result.add(tutorialAtlasLoadTask)

        return result
    }

    private val geoLocationListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val locationManager = YoModel.locationManager
            // High accuracy is released before the cancel check, so it is balanced with the
            // request in createLocationDetectTask even when the request is cancelled.
            locationManager.geoLocationMonitor.releaseHighAccuracy()

            val geoLocationRequestTask = (event as TaskEvent).task as GeoLocationRequestTask
            if (geoLocationRequestTask.isCancelled) {
                return
            }
            Logger.info("onGeoLocationAutoDetectFinish()")

            // Geo location counts as enabled only when the device supports it and location
            // permission is granted.
            locationManager.isGeoLocationEnabled = DeviceType.isGeoLocationSupported &&
                    LocationPermissions.hasLocationPermission()
            onLocationInfoKnown(geoLocationRequestTask.locationInfo)
        }
    }

    protected fun createLocationDetectTask(): Task2 {
        val locationManager = YoModel.locationManager
        // High accuracy is requested here and released in geoLocationListener; the returned
        // request is fast, times out after 5000 ms and is not started by this method.
        locationManager.geoLocationMonitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(locationManager.geoLocationMonitor)
        task.fastDetection = true
        task.onFinishSignal.add(geoLocationListener)
        task.timeoutMs = 5000L
        return task
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // launchStuckTimer is assigned only in doStart, so it is cancelled only once this task has
        // started.
        if (isStarted()) {
            launchStuckTimer.cancel()
        }
        window.onPreloadFinish()
    }

    private fun onWaitLocationSelected() {
        val locationModel = window.glModel
        val landscapeContext = landscapeContext
        // A selected location without info is a fatal startup error; both ids go into the message.
        if (locationModel.location.info == null) {
            throw RuntimeException("LocationInfo is null, locationId=${locationModel.location.id}, resolvedLocationId=${locationModel.location.resolvedId}")
        }
        val role = window.role
        // Enabled only on a date for which getDay().isNotableDate(4) holds, when the context
        // allows it, for roles other than 2 and 3, and outside test and demo builds.
        landscapeContext.pelsaLixButton.isEnabled =
            landscapeContext.getDay().isNotableDate(4) && landscapeContext.isAllowed && role != 3 && role != 2 && !BuildConfig.isTest && !BuildConfig.isDemo

        // Called while the gate is still pending, because loadLandscape checks that preloadTask is
        // running.
        loadLandscape(landscapeId, false)
        locationSelectedTask.done()
    }

    private fun onLocationSelected() {
        if (isFinished) return
        if (locationKnown) {
            CrashReporter.recordException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationKnown = true
        val waitScreenStyle = window.glView.screenController.screen
        waitScreenStyle.locationPanel?.selectLocation(locationId)
        // The callback re-checks isFinished because startup may have ended before the selection
        // completes.
        window.glModel.location.select(locationId) {
            if (!isFinished) onWaitLocationSelected()
        }
    }

    private fun setupUi() {
        val screen = window.glView
        val waitScreenStyle = screen.screenController.screen
        if (uiLoadTask.isCancelled) {
            return
        }

        // After a successful load the atlas is required; a null atlas throws
        // IllegalStateException.
        val uiAtlas = checkNotNull(uiLoadTask.atlas)
        screen.stage.uiAtlas = uiAtlas

        uiLoadTask.refresh()
        val uiManager = screen.stage.uiManager
        val styleRegistry = createUiStyle()
        uiManager.styleRegistry = styleRegistry
        waitScreenStyle.mediumFontStyle = styleRegistry.mediumFontStyle
        waitScreenStyle.smallFontStyle = styleRegistry.smallFontStyle
        waitScreenStyle.temperatureFontStyle = styleRegistry.temperatureFontStyle

        val landscapeInfoView = waitScreenStyle.ensureLocationPanel()

        // locationId is lateinit, so the panel is preselected only when a location was already
        // chosen; otherwise onLocationSelected selects it later.
        if (this::locationId.isInitialized) {
            landscapeInfoView.selectLocation(locationId)
        }

        waitScreenStyle.setPage(landscapeInfoView)

        checkNotNull(TimeUtils.getWorkerThread()).ensureStarted()

        // Replaces the blue background set in setupStage once the UI is in place.
        screen.stage.backgroundColor = 0

        val renderStage = screen.renderStage
        // The loader task is cleared on the background thread after the render stage runs this
        // runnable, and kept while the window is in background mode.
        renderStage.postRunnable(object : Action2 {
            override fun run() {
                TimeUtils.getBackgroundThread().post {
                    if (!window.backgroundMode) {
                        window.loader.task = null
                    }
                }
            }
        })
    }

    override fun doStart() {
        super.doStart()

        if (StartupBase.isDebug) {
            Logger.info("Window.preload(), role=" + window.role)
        }
        if (window.preloadStarted) {
            // A second start is reported and skipped, so the window's preload runs once.
            CrashReporter.recordException(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.preloadStarted = true
        val t = IdleTimer(60000L, 1)
        t.onTick.add(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                // Removing the listener on the first tick makes the report one-shot even if the
                // timer is later restarted.
                t.onTick.remove(this)
                val manufacturer = DeviceType.manufacturer
                val model = DeviceType.model
                // These devices are not reported as stuck
                val trendMicro = "TrendMicro" == manufacturer || "vivo X9" == model
                if (!trendMicro && !BuildConfig.isStuckCheckDisabled) {
                    CrashReporter.recordException(IllegalStateException("Launch stuck"))
                }
            }
        })
        // Not started when preload already finished, but still stored so later stop and cancel
        // calls have a timer.
        if (!window.isPreloadFinished) {
            t.start()
        }
        launchStuckTimer = t
    }

    fun setupStage() {
        // Set first, so loadLandscapeForLocation from now on posts onLocationSelected instead of
        // relying on locationPending.
        window.startupActive = true

        window.glModel = LocationModel(window.clientItem)
        window.glView = createStage()

        val stageRender = window.glView
        val stage = stageRender.stage
        stage.name = "App stage"
        stage.backgroundColor = 0x117EB1

        landscapeContext = LandscapeContext(stage.renderer, window.glModel.momentModel, window.soundManager)
        landscapeContext.pelsaLixModel = PelsaLixOptions.pelsaLixModel

        val waitScreenController = WaitScreenController(stageRender.renderStage)
        waitScreenController.debugName = "WaitScreenController.App"
        stageRender.addScreenController(waitScreenController)
        val waitScreen = waitScreenController.screen
        stage.addChild(waitScreen)
        waitScreen.isVisible = true
        waitScreenController.startWatching()

        preloadTask = TaskGroup()
        preloadTask.name = "glPreloadTask"
        val coreTexturesTask = stageRender.stage.coreTexturesRepo.repoTask
        preloadTask.add(coreTexturesTask)

        uiLoadTask = createUiLoadTask()
        uiLoadTask.onFinishCallback = uiLoadFinishListener
        preloadTask.add(uiLoadTask)

        locationSelectedTask = ActionTask()
        locationSelectedTask.name = "glLocationSelectedTask"
        preloadTask.add(locationSelectedTask)
        // Started at once so it keeps preloadTask open until onWaitLocationSelected marks it done.
        locationSelectedTask.start()

        add(preloadTask)

        // Covers the order where loadLandscapeForLocation ran before the stage existed.
        if (locationPending) {
            onLocationSelected()
        }
    }

    fun onLocationInfoKnown(locationInfo: LocationInfo?) {
        if (isFinished) return
        // Gives the rest of startup a fresh 60000 ms when the watchdog is idle and the window has
        // not launched yet.
        if (!launchStuckTimer.isRunning && !window.isLaunched()) {
            launchStuckTimer.stop()
            launchStuckTimer.start()
        }

        val locationManager = YoModel.locationManager
        Logger.info("onFirstLocationKnown(), " + if (locationInfo == null) "info=null" else "location: " + locationInfo.formatTitleWithSubtitle() + ", id=" + locationInfo.id)
        locationManager.addFirstAutoDetectedLocation(locationInfo)
        locationManager.apply()

        val analytics = AnalyticsFacade
        analytics.logEvent("on_first_location_known", null)
        analytics.logEvent(
            if (locationManager.fixedHomeId != null) "geo_location_found" else "geo_location_not_found",
            null
        )
        // For example, a non-null fixedHomeId logs "geo_location_found" and found set to
        // boolToString(true).
        var metadata: MutableMap<String, String> = HashMap()
        metadata["found"] = StringUtils.boolToString(locationManager.fixedHomeId != null)
        analytics.logEvent("geo_location_result", metadata)
        metadata = HashMap()
        metadata["result"] = StringUtils.boolToString(locationManager.isGeoLocationEnabled)
        analytics.logEvent("geo_location_enabled", metadata)
        // Startup continues with the home location id whatever the detection found.
        loadLandscapeForLocation("#home")
    }

    protected fun onLocationMissing() {
        val locationManager = YoModel.locationManager
        Logger.info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocationInfo)
        // IP detection starts only when there is no IP info and no detection pending, so requests
        // do not pile up.
        if (locationManager.ipLocationInfo == null && !locationManager.isIpLocationDetectTaskPending) {
            locationManager.startIpLocationDetectTask()
        }
        // With no subclass load task, startup goes on at once with null location info; otherwise
        // the task is added to this group.
        val task = createMainLoadTask()
        if (task == null) {
            onLocationInfoKnown(null)
            return
        }
        task.let { add(it, true) }
    }

    protected fun loadLandscapeForLocation(locationId: String) {
        TimeUtils.getBackgroundThread().cleanup()
        this.locationId = locationId
        locationPending = true
        // The watcher is a child of this group and is marked done only when a landscape load
        // finishes.
        mainLoadLandscapeTask = ActionTask()
        val t = mainLoadLandscapeTask
        t.name = "Load Landscape watcher"
        t.isRestartAllowed = true
        add(t)
        t.start()

        val landscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)

        // A "#random" id marks the current random choice as seen before the id is resolved.
        if ("#random" == landscapeId) {
            landscapeManager.randomController.seeCurrent()
        }
        landscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        this.landscapeId = landscapeId
        val window = window
        // Before setupStage, startupActive is false and setupStage picks the location up through
        // locationPending; afterwards selection is deferred and skipped if startup has finished.
        if (window.startupActive) {
            window.deferredTasks.post {
                if (!isFinished) {
                    onLocationSelected()
                }
            }
        }
    }

    fun loadLandscape(landscapeId: String, setAsHome: Boolean) {
        // Clearing drops any onLocationSelected still posted by loadLandscapeForLocation.
        window.deferredTasks.clear()
        val landscapeTask = LandscapeLoadTaskFactory.create(landscapeContext, landscapeId)
        landscapeTask.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val isSuccess = landscapeTask.isSuccess
                // True only when setAsHome was passed and the load succeeded; startup passes
                // false.
                landscapeContext.isHomeLandscape = setAsHome && isSuccess
                // The watcher is marked done on the background thread, and the load task is
                // disposed right after.
                TimeUtils.getBackgroundThread().post {
                    if (!this@StartupController.isFinished) {
                        mainLoadLandscapeTask.done()
                    }
                }
                landscapeTask.dispose()
            }
        }
        landscapeLoadTask = landscapeTask
        // Throws IllegalStateException unless preloadTask is still running.
        check(preloadTask.isRunning)
        preloadTask.add(landscapeTask, true)
    }

    /**
     * The window's host has started again: the stuck launch is timed anew.
     */
    fun onAppStart() {
        if (this::launchStuckTimer.isInitialized && !isFinished) restartLaunchStuckTimer()
    }

    /**
     * The window's host has stopped: a launch waiting in the background is not stuck.
     */
    fun onAppStop() {
        if (this::launchStuckTimer.isInitialized && !isFinished) launchStuckTimer.stop()
    }

    /**
     * Stop, then start, gives the watchdog a full 60000 ms again.
     */
    fun restartLaunchStuckTimer() {
        if (timerStopped) return
        launchStuckTimer.stop()
        launchStuckTimer.start()
    }

    fun cancelLaunchStuckTimer() {
        launchStuckTimer.cancel()
    }

    /**
     * Throws IllegalStateException until loadLandscape has queued a task.
     */
    val landscape: Landscape
        get() = checkNotNull(landscapeLoadTask).landscape

    protected abstract fun createStage(): GlView

    /**
     * A null result makes onLocationMissing go on with null location info.
     */
    protected abstract fun createMainLoadTask(): Task2?

    protected abstract fun createUiStyle(): UiStyleRegistry
}
