/*
 * Coordinates wallpaper startup as a composite task: it waits for both the host model to load and
 * the GL surface to exist, then initializes the scene and runs a preload queue on the engine's
 * event queue. That queue loads the UI texture atlas and the core textures, and either uses a
 * known location or runs a fast geolocation request to find one. Once the location is selected, a
 * landscape load starts, and the queue is held open until that load finishes. When the whole queue
 * finishes, the atlas and theme are installed and the engine loads the landscape and starts its
 * controller.
 */
package app.wallpaper.preload

import app.core.Action2
import app.core.AnalyticsFacade
import app.core.CrashReporter
import app.core.Logger
import app.core.ThreadUtils
import app.display.DpiInfo
import text.font.PixiFontManager
import app.host2.HostApp
import app.prompt.Log2
import app.wallpaper.WallpaperOptions
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task2.TaskFinishCallback
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadSwitchTask
import rs.lib.mp.thread.ThreadControllers
import app.gl.render.UiTheme
import app.core.TimeUtils
import app.util.StringUtils
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.core.TextureAtlasTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeLoadTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.wallpaper.Wallpaper

/**
 * Child tasks are started with start() and later completed with done(), so the composite cannot
 * finish until each stage explicitly reports in.
 */
class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : CompositeTask() {
    private var uiAtlasLoader: TextureAtlasTask? = null
    private var surfaceCreatedTask: Task2? = null
    var landscape: Landscape? = null
    private var preloadQueue: CompositeTask? = null
    private var landscapeTask: LandscapeLoadTask? = null
    private lateinit var hostReadyTask: ActionTask
    private var locationTask: ActionTask? = null
    /**
     * Host readiness and the surface callback can arrive in either order; these flags make the one
     * that comes second trigger glAfterHostReady exactly once.
     */
    private var isHostReady = false
    private var afterHostReadyCalled = false
    /**
     * Holds the last location passed to onLocationKnownInternal; it is read when the preload
     * begins and compared to skip repeated ids.
     */
    private var pendingLocationId: String? = null

    /**
     * Runs when the whole preload queue finishes, which includes the atlas, core textures,
     * location selection and, through locationRequestTask, the landscape load.
     */
    private val uiAtlasFinishListener = object : TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val queue = checkNotNull(preloadQueue)
            // The callback is detached before any early return, so it cannot fire a second time.
            queue.onFinishCallback = null

            if (engine.isDestroyed) return

            if (event.task.isCancelled) return

            val stage = engine.renderer.stage
            val map = HashMap<String, String>()
            map.put("value", StringUtils.boolToString(!WallpaperOptions.shift.isEnabled))
            AnalyticsFacade.logEvent("wallpaper_full_screen", map)

            val map2 = HashMap<String, String>()
            map2.put("value", WallpaperOptions.isDarkGlass.toString())
            AnalyticsFacade.logEvent("wallpaper_dark_glass", map2)

            val atlasLoader = checkNotNull(uiAtlasLoader)
            val uiAtlas = atlasLoader.atlas
            // A null atlas means the atlas task failed. Only an "outOfMemory" error is reported
            // with crash keys and rethrown as the underlying OutOfMemoryError; any other error
            // becomes an IllegalStateException.
            if (uiAtlas == null) {
                val error = checkNotNull(atlasLoader.atlasTask.getError())
                if ("outOfMemory" != error.getId()) {
                    throw IllegalStateException("uiAtlas is null")
                }
                CrashReporter.setStringKey("source", "UiAtlas load error")
                CrashReporter.setStringKey("uiDpiId", DensityBuckets.INSTANCE.densityNames[DpiInfo.densityBucket])
                throw (error.cause as OutOfMemoryError)
            }

            (stage.fontManager as PixiFontManager).atlas = uiAtlas
            CoreStage.instance.uiAtlas = uiAtlas

            // The atlas is now owned by the stage and CoreStage, so the loader leaves the queue
            // before it is refreshed.
            queue.remove(atlasLoader)
            atlasLoader.refresh()

            val uiManager = engine.renderer.stage.uiManager
            val uiTheme = UiTheme(uiManager)
            uiManager.applyTheme(uiTheme)
            val waitScreen = engine.waitScreenController.screen
            waitScreen.mediumFontStyle = uiTheme.mediumFontStyle
            waitScreen.smallFontStyle = uiTheme.smallFontStyle
            waitScreen.temperatureFontStyle = uiTheme.temperatureFontStyle

            // preloadLandscape has already set landscapeTask, because the queue could not finish
            // until that landscape load completed; the field is then cleared so doFinish has
            // nothing left to cancel.
            landscape = checkNotNull(landscapeTask).landscape
            landscapeTask = null


            engine.loadLandscape()
            engine.controller.start()
        }

    }

    /**
     * Fires when the geolocation request finishes. The detected location is stored as the first
     * auto-detected location, and the flow then continues with "#home", just as a fixed home does.
     */
    private val geoLocationListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val geoLocationRequestTask = (event as TaskEvent).task as GeoLocationRequestTask
            val locationManager = HostApp.instance.model.locationManager
            locationManager.addFirstAutoDetectedLocation(geoLocationRequestTask.locationInfo)
            locationManager.apply()
            onLocationKnownInternal("#home")
        }
    }

    fun getIsAfterHostReady(): Boolean {
        return afterHostReadyCalled
    }

    /**
     * Only the first call has an effect, because it clears surfaceCreatedTask; later calls just
     * log a warning.
     */
    fun onGLSurfaceCreated() {
        if (surfaceCreatedTask == null) {
            Log2.warning("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled()) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        val locationId = pendingLocationId
        // If the host model is not ready yet, nothing happens here, and onHostReadyInternal starts
        // the preload later. The location id is captured now, before the callback runs.
        engine.eventQueue.post(ThreadCallback@{
            if (isCancelled()) return@ThreadCallback
            if (!isHostReady) return@ThreadCallback
            if (getIsAfterHostReady()) {
                return@ThreadCallback
            }
            this.glAfterHostReady(locationId)
        })
    }

    private fun onHostReadyInternal() {
        isHostReady = true
        engine.registerListeners()
        val fixedHomeId = HostApp.instance.model.locationManager.fixedHomeId
        // When a fixed home exists, pendingLocationId is set before it is read below, so glPreload
        // starts with "#home" and skips geolocation.
        if (fixedHomeId != null) {
            this.onLocationKnownInternal("#home")
        }
        val locationId = pendingLocationId
        // The preload is only posted if the renderer is alive; otherwise onGLSurfaceCreated posts
        // it once the surface exists.
        if (engine.renderer.isAlive()) {
            engine.eventQueue.post(ThreadCallback@{
                if (engine.isDestroyed) return@ThreadCallback
                if (getIsAfterHostReady()) return@ThreadCallback
                this.glAfterHostReady(locationId)
            })
        }

        hostReadyTask.done()
    }

    private fun glAfterHostReady(locationId: String?) {
        Logger.info("Wallpaper.glAfterHostReady()")
        // Both callers check getIsAfterHostReady first, so reaching this throw means that check
        // was bypassed.
        if (afterHostReadyCalled) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        afterHostReadyCalled = true
        engine.initScene()
        this.glPreload(locationId)
    }

    /**
     * Stores the landscape id that preloadLandscape will need, then asks the GL side to select the
     * location.
     */
    private fun onLocationKnownInternal(locationId: String) {
        Logger.info("WallpaperPreloadTask.onLocationKnown(), locationId=" + locationId)
        val landscapeManager = YoModel.landscapeManager
        val resolvedLocationId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (resolvedLocationId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(resolvedLocationId)
        // Repeating the same id does nothing more. A new id is only forwarded to glOnLocationKnown
        // if the preload has already created locationTask; before that, glPreload reads
        // pendingLocationId itself.
        if (pendingLocationId != locationId) {
            pendingLocationId = locationId
            if (engine.renderer.isAlive()) {
                engine.eventQueue.post(ThreadCallback@{
                    if (engine.isDestroyed) return@ThreadCallback
                    if (locationTask != null) {
                        glOnLocationKnown(locationId)
                    }
                })
            }
        }
    }

    /**
     * Called when location selection completes. It moves on to preloadLandscape unless the engine
     * has been destroyed.
     */
    private class LocationSelectedCallback(
        private val owner: WallpaperPreloadTask
    ) : Action2 {
        override fun run() {
            if (owner.engine.isDestroyed) return
            owner.finishWorkflow()
        }

    }

    override fun doInit() {
        Logger.info("WallpaperPreloadTask.doInit(), engine=" + engine)
        val hostReadyTask = ActionTask()
        this.hostReadyTask = hostReadyTask
        add(hostReadyTask)

        val surfaceCreatedTask = ActionTask()
        surfaceCreatedTask.setName("Surface Created")
        // Both gate tasks are started right away but stay unfinished until onGLSurfaceCreated and
        // onHostReadyInternal call done().
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask
        hostReadyTask.start()

        // Continues once the host app has loaded its model
        HostApp.instance.loadModel(object : Action2 {
            override fun run() {
                if (isCancelled()) return
                onHostReadyInternal()
            }
        })
    }

    private var preloadLandscapeId: String? = null

    private fun glOnLocationKnown(locationId: String) {
        Log2.info("Wallpaper.glOnLocationKnown(), locationId=" + locationId + ", isPreview=" + engine.isPreview)
        if (engine.isDestroyed) {
            return
        }

        // This task keeps preloadQueue open until the landscape load's finish callback marks it
        // done.
        var task = ActionTask()
        task.start()
        checkNotNull(preloadQueue).add(task)
        locationRequestTask = task

        engine.eventQueue.post(ThreadCallback@{
            if (engine.isDestroyed) return@ThreadCallback
            Logger.info("Wallpaper, selecting location, locationId=" +
                    locationId + ", isPreview=" + engine.isPreview)
            engine.glModel.location.select(locationId, LocationSelectedCallback(this)::run)
        })
    }

    private fun glPreload(locationId: String?) {
        Logger.info("Wallpaper.glPreload()")
        val view = engine.renderer

        val queue = CompositeTask()
        preloadQueue = queue

        val uiAtlasLoader = TextureAtlasTask(view)
        this.uiAtlasLoader = uiAtlasLoader
        // The atlas loader is added without the flags given to the geolocation task.
        queue.add(uiAtlasLoader, false, "successive")

        val task = ActionTask()
        task.start()
        queue.add(task)
        locationTask = task
        // With no known location, the permission check and geolocation request are built on a
        // background thread. The request is then added to the queue back on the engine's event
        // queue, through a ThreadSwitchTask.
        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            ThreadUtils.getBackgroundThread().post(ThreadCallback@ {
                if (engine.isDestroyed) return@ThreadCallback
                engine.checkLocationPermission()
                val locationManager = HostApp.instance.model.locationManager
                val geoTask = GeoLocationRequestTask(locationManager.geoLocationMonitor)
                geoTask.fastDetection = true
                geoTask.onFinishSignal.add(geoLocationListener)
                engine.eventQueue.post(AddCallback@ {
                    if (engine.isDestroyed) return@AddCallback
                    queue.add(ThreadSwitchTask(geoTask, "Wallpaper.glPreload(), threadSwitch"), true)
                })
            })

        }

        val coreTasks = CoreStage.instance.coreTexturesRepo.repoTask
        queue.add(coreTasks)

        // The callback is set before start() so the queue cannot finish unobserved.
        queue.onFinishCallback = uiAtlasFinishListener
        queue.start()
    }

    private var locationRequestTask: ActionTask? = null

    /**
     * Runs after location selection. It completes locationTask only after the landscape load has
     * been started, so the queue still waits on locationRequestTask.
     */
    private fun finishWorkflow() {
        ThreadControllers.currentDeferrer.scheduleApply()
        // An unset day date is reported as a non-fatal exception, and the preload continues
        // anyway.
        if (TimeUtils.isUnset(engine.glModel.momentModel.day.getDate())) {
            CrashReporter.recordException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        preloadLandscape()
        checkNotNull(locationTask).done()
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        // preloadLandscapeId is set by onLocationKnownInternal, which runs before any location
        // selection that leads here.
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        Logger.info("Wallpaper.preloadLandscape(), landscapeId=" + landscapeId)
        val landscapeTask = LandscapeLoadTaskFactory.create(landscapeContext, landscapeId)
        landscapeTask.onFinishCallback = object : TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                Logger.info("Wallpaper, LandscapeLoadTask.onFinish()")
                val requestTask = checkNotNull(locationRequestTask)
                // Only the first finish marks the request task done and clears it, which lets
                // preloadQueue complete.
                if (!requestTask.isFinished) {
                    requestTask.done()
                    locationRequestTask = null
                }
            }

        }
        // The wait screen's location panel, if present, is updated off the GL thread with the id
        // that was just selected.
        val hudPanel = engine.waitScreenController.screen.locationPanel
        if (hudPanel != null) {
            val locationId = checkNotNull(engine.glModel.location.id)
            ThreadUtils.getBackgroundThread().post(ThreadCallback@ {
                if (engine.isDestroyed) return@ThreadCallback
                hudPanel.selectLocation(locationId)
            })
        }
        this.landscapeTask = landscapeTask
        landscapeTask.start()
    }

    /**
     * When the preload is cancelled, any landscape load still running is cancelled on the engine's
     * event queue, but only while the renderer is alive.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled()) {
            locationTask = null
            if (engine.renderer.isAlive()) {
                engine.eventQueue.post(ThreadCallback@ {
                    if (landscapeTask != null) {
                        if (landscapeTask!!.isRunning()) {
                            landscapeTask!!.cancel()
                        }
                        landscapeTask = null
                    }
                })
            }
        }
    }
}
