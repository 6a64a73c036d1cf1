/*
 * Keeps a live wallpaper's location and landscape in step with the app model, and drives its GL
 * render mode, renderer sleep and sound volume. start() marks the controller started, subscribes
 * to widget moment changes and posts hiding the wait screen; when the wait screen reports done,
 * setupHomeLocation subscribes to home-location, location-manager and GL-location changes and sets
 * active. Most triggers go through refreshLandscape, which resolves a landscape id on the calling
 * thread and then posts updateLocationSelection to the engine's event queue, which starts either a
 * SelectLocationTask or a LandscapeOpenTask. Work hops between the background thread, the task
 * runner and the event queue, and most queued steps recheck disposed because dispose may run in
 * between. selectTask and landscapeTask each hold at most one in-flight task: a new task cancels
 * the old one, and a finish callback clears its field only if the field still holds that same
 * task.
 */
package app.wallpaper.preload

import app.core.Action2
import app.core.CrashReporter
import app.core.TimeUtils
import app.host2.HostApp
import host.WidgetMomentChangeEvent
import app.wallpaper.WallpaperOptions
import app.prompt.Log2
import app.prompt.SystemContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllers
import app.startup.SelectLocationTask
import app.tilt.TiltController
import app.check.Assertions
import waitscreen.WaitScreen
import yo.lib.mp.gl.landscape.core.LandscapeOpenTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.wallpaper.RenderHelper
import yo.wallpaper.Wallpaper

class WallpaperController(val engine: Wallpaper.WallpaperEngine) {
    /**
     * Only ever set to true, in setupHomeLocation's background step; it is never reset, not even
     * by dispose.
     */
    private var active = false
    /**
     * Checked by updateAnimationMode and setupHomeLocation, which throw if it is false, and by
     * dispose, which only removes the moment, options and location-manager listeners when it is
     * true.
     */
    private var started = false
    /**
     * Set by dispose and checked inside queued callbacks, because those callbacks can run after
     * disposal.
     */
    private var disposed = false
    private var renderHelper: RenderHelper? = null
    /**
     * Assigned by setupHomeLocation or selectLocation, and always paired with
     * homeLocationListener; callers check isInitialized before removing that listener.
     */
    private lateinit var locationInfo: LocationInfo
    /**
     * While this task runs, its landscapeId counts as the current landscape instead of the opened
     * one, so the same landscape is not requested twice.
     */
    private var landscapeTask: LandscapeOpenTask? = null
    /**
     * While this is non-null, landscape changes are skipped, and SelectTaskFinishListener
     * refreshes with force once the task succeeds.
     */
    private var selectTask: SelectLocationTask? = null
    /**
     * Null means "#home". momentListener sets it when a widget moment names another location, and
     * refreshLandscape and start then use it in place of "#home".
     */
    private var lastLocationId: String? = null
    private val waitScreenCallback: WaitScreen.Callback
    private val locationChangeListener: EventListener<Event2>
    private val homeLocationListener: EventListener<Event2>
    private val noopListener: EventListener<Any?>
    private val renderListener: EventListener<Any?>
    private val locationDeltaListener: EventListener<Event>
    private val randomLandscapeListener: EventListener<Any?>
    private val optionsListener: EventListener<Event2>
    private val momentListener: EventListener<Event>
    /**
     * Starts true, so the first updateAnimationMode changes nothing in dynamic mode; otherwise it
     * requests sleep and switches to on-request rendering.
     */
    private var animationEnabled = true
    val tiltController: TiltController

    init {

        if (verbose) Log2.debug("WallpaperController()")

        val tiltController = TiltController()
        this.tiltController = tiltController
        waitScreenCallback = object : WaitScreen.Callback {
            override fun onDone(isSuccess: Boolean) {
                setupHomeLocation()
            }
        }

        // Any location-manager change re-runs the landscape refresh without force.
        this.locationChangeListener = object : EventListener<Event2> {
            override fun onEvent(me: Event2) {
                refreshLandscape(force = false)
            }
        }

        // Always looks up the landscape for "#home", whichever LocationInfo it is attached to. The
        // lookup runs on the thread that delivers the event, and the comparison runs later on the
        // event queue.
        this.homeLocationListener = object : EventListener<Event2> {
            override fun onEvent(me: Event2) {
                val landscapeIdForHome = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
                if (landscapeIdForHome == null) throw IllegalStateException("Required value was null.")
                engine.eventQueue.postRunnable(object : Action2 {
                    override fun run() {
                        selectLandscapeIfChanged(landscapeIdForHome)
                    }
                })
            }
        }

        this.noopListener = object : EventListener<Any?> {
            override fun onEvent(me: Any?) {
            }
        }

        this.renderListener = object : EventListener<Any?> {
            override fun onEvent(me: Any?) {
                engine.glSurfaceView.requestRender()
            }
        }

        // Only deltas flagged home lead to a refresh. The refresh is moved to the background
        // thread, and disposed is checked both before posting and when the work runs.
        this.locationDeltaListener = object : EventListener<Event> {
            override fun onEvent(me: Event) {
                if (disposed) return
                val delta = (me as DeltaEvent).delta as LocationDelta
                if (!delta.home) return
                TimeUtils.getBackgroundThread().postRunnable(object : Action2 {
                    override fun run() {
                        if (disposed) return
                        refreshLandscape(force = false)
                    }
                })
            }
        }

        this.randomLandscapeListener = object : EventListener<Any?> {
            override fun onEvent(me: Any?) {
                Log2.debug("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
                refreshLandscape(force = false)
            }
        }

        // Any options change reapplies parallax, volume, landscape and animation mode. After
        // dispose it logs and throws instead of reloading.
        this.optionsListener = object : EventListener<Event2> {
            override fun onEvent(me: Event2) {
                if (disposed) {
                    Log2.error("WallpaperController is disposed, skipped")
                    throw RuntimeException("WallpaperController is disposed, skipped")
                }
                reloadLandscape()
            }
        }

        // On the event queue, copies the widget's moment into the GL moment model, then
        // invalidates and applies it. A location change follows only when the event's id matches
        // neither the GL location's id nor its resolvedId. For example, with id "#home",
        // resolvedId "42" and event id "42", nothing is reselected.
        this.momentListener = object : EventListener<Event> {
            override fun onEvent(me: Event) {
                val momentChangeEvent = me as WidgetMomentChangeEvent
                engine.eventQueue.post {
                    val momentModel = engine.glModel.momentModel
                    momentModel.moment.assign(momentChangeEvent.moment)
                    momentModel.invalidateAll()
                    momentModel.apply()
                    val location = engine.glModel.location
                    if (!Assertions.areEqual(
                                    location.id,
                                    momentChangeEvent.locationId
                            ) && !Assertions.areEqual(
                                    location.resolvedId,
                                    momentChangeEvent.locationId
                            )
                    ) {
                        // The pending selection is cancelled first, and lastLocationId is stored
                        // so later refreshes look up the landscape for this location instead of
                        // "#home".
                        selectTask?.cancel()
                        lastLocationId = momentChangeEvent.locationId
                        selectLocation(momentChangeEvent.locationId, false)
                    }
                }
            }
        }
    }

    private fun selectLandscapeIfChanged(newLandscapeId: String) {
        val landscape = engine.view.getLandscape()
        // Ids starting with "#" are unresolved aliases. This is recorded as a crash key and then
        // rejected.
        if (newLandscapeId.startsWith("#")) {
            CrashReporter.setStringKey("landscapeId", newLandscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val info = landscape.getInfo()
        if (info == null) throw IllegalStateException("Required value was null.")
        val openedId = info.id
        val i1 = landscapeTask
        // A pending open task's id takes precedence over the displayed landscape's id. Unlike
        // updateLocationSelection, the ids are compared as raw strings without normalizing.
        var id: String = if (i1 != null)
            i1.landscapeId
        else
            openedId
        if (id == newLandscapeId) return
        val i2 = selectTask
        // While a location selection is pending, its finish listener triggers a forced refresh, so
        // no landscape is opened here.
        if (i2 != null) return
        startLandscapeTask(newLandscapeId, false)
    }

    private fun updateLocationSelection(
            locationId: String,
            landscapeId: String,
            force: Boolean
    ) {
        // The location to compare against is the pending selection's resolved id if a selection is
        // running, and otherwise the GL model's current location.
        val currentLocationId = engine.glModel.location.id
        val i1 = selectTask
        val i2: String? =
                if (i1 != null) i1.resolvedLocationId else currentLocationId
        // If the location differs, selection is delegated entirely, and the landscape is handled
        // by the forced refresh after the select task finishes.
        if (i2 != locationId) {
            selectLocation(locationId, force)
            return
        }
        val info = engine.view.getLandscape().getInfo()
        if (info == null) throw IllegalStateException("Required value was null.")
        val openedId = info.id
        val i3 = landscapeTask
        var id: String = if (i3 != null)
            i3.landscapeId
        else
            openedId
        // Both ids are normalized before comparing, so two forms that normalize the same do not
        // trigger a reopen.
        if (Assertions.areEqual(LandscapeInfo.normalizeId(id), LandscapeInfo.normalizeId(landscapeId))) return
        val i4 = selectTask
        if (i4 != null) return
        startLandscapeTask(landscapeId, false)
    }

    /**
     * Runs once the wait screen reports done, which happens after start() has registered
     * waitScreenCallback.
     */
    private fun setupHomeLocation() {
        if (disposed) return
        // Adds the render listener to the wait screen's finish signal so a frame is requested when
        // the screen finishes, then starts watching.
        val waitScreenController = engine.waitScreenController
        waitScreenController.startSignal.add(noopListener)
        waitScreenController.finishSignal.add(renderListener)
        waitScreenController.startWatching()
        val locationManager = HostApp.getInstance().model.locationManager
        // Resolves "#home" to a concrete id on the background thread; a null id throws.
        TimeUtils.getBackgroundThread().post {
            if (disposed) return@post
            val homeId = locationManager.resolveId("#home")
            if (homeId == null) throw IllegalStateException("Required value was null.")
            val locationInfo = LocationInfoCollection.get(homeId)
            locationInfo.onChange.add(homeLocationListener)
            this.locationInfo = locationInfo
            locationManager.onChange.add(locationChangeListener)
            val location = engine.glModel.location
            location.onChange.add(locationDeltaListener)
            val moment = engine.glModel.momentModel.moment
            // Binds the "#home" widget moment to the GL moment model object.
            HostApp.getInstance().widgetEvents.setMoment("#home", moment)
            // onPause and onResume do nothing until this flag is set.
            active = true
            // Captures the paused state at this moment; the queued step puts the renderer to sleep
            // only if the engine was paused when this was read.
            val main = engine.isPaused
            engine.eventQueue.post {
                if (disposed) return@post
                updateRenderMode()
                if (!started) {
                    throw IllegalStateException("Check failed.")
                }
                val renderer = engine.renderer
                if (main) {
                    Log2.debug("onStart(), before requestSleep() because mainPaused")
                    renderer.requestSleep()
                }
            }
        }
    }

    private fun reloadLandscape() {
        // Parallax and volume are applied on the calling thread; animation mode waits for the
        // event queue and only changes after start.
        tiltController.isEnabled = WallpaperOptions.parallax.isEnabled
        updateVolume()
        refreshLandscape(force = false)
        engine.eventQueue.post {
            if (disposed) return@post
            if (started) updateAnimationMode()
            engine.view.invalidate()
        }
    }

    private fun updateAnimationMode() {
        val isDynamicMode = WallpaperOptions.isDynamicMode
        if (!started) {
            throw IllegalStateException("Check failed.")
        }
        // Returns early when the mode is unchanged, so repeated option changes do not request or
        // release sleep more than once.
        if (animationEnabled == isDynamicMode) return
        animationEnabled = isDynamicMode
        val renderer = engine.renderer
        if (isDynamicMode) {
            Log2.debug("updateAnimationMode() before releaseSleep()")
            renderer.releaseSleep()
        } else {
            Log2.debug("updateAnimationMode() before requestSleep()")
            renderer.requestSleep()
        }
        val renderHelper = renderHelper
        // renderHelper stays null until createRenderHelper runs; in that case pausing is skipped.
        renderHelper?.setPaused(!isDynamicMode)
        updateRenderMode()
    }

    private fun updateRenderMode() {
        // Must run on a thread that has a registered controller; checkThread then checks that it
        // is the right thread.
        val currentController = ThreadControllers.getCurrentController()
                ?: throw IllegalStateException("Required value was null.")
        currentController.checkThread()
        val glView = engine.glSurfaceView
        val animationEnabled = animationEnabled

        // 1 renders continuously, 0 renders only on request
        glView.setRenderMode(if (animationEnabled) 1 else 0)
        glView.requestRender()
    }

    inner class SelectTaskFinishListener : Task2.TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            // Compared by identity, so a cancelled older task finishing late cannot clear a newer
            // pending selection.
            if (task === selectTask) selectTask = null
            if (!task.isCancelled && task.error == null) {
                // A successful select must finish on the event queue; the follow-up forced refresh
                // is posted to the task runner.
                engine.eventQueue.checkThread()
                SystemContext.getInstance().taskRunner.postRunnable(object : Action2 {
                    override fun run() {
                        if (disposed) return
                        refreshLandscape(true)
                    }
                })
            }
        }
    }

    /**
     * Runs in two steps: first on the task runner, which moves homeLocationListener to the new
     * location's LocationInfo, then on the event queue, which creates and registers the task.
     */
    fun selectLocation(locationId: String?, force: Boolean) {

        if (locationId == null) {
            Log2.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = engine.view
        SystemContext.getInstance().taskRunner.post {
            if (disposed) return@post
            if (this@WallpaperController::locationInfo.isInitialized) {
                locationInfo.onChange.remove(homeLocationListener)
            }

            val resolvedId = HostApp.getInstance().model.locationManager.resolveId(locationId)
            if (resolvedId == null) {
                throw IllegalStateException("Required value was null.")
            }
            locationInfo = LocationInfoCollection.get(resolvedId)

            locationInfo.onChange.add(homeLocationListener)

            // Only "#home" gets a landscape override; other locations leave the choice to
            // SelectLocationTask.
            val landscapeIdForLocationId = if (locationId == "#home")
                YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            else
                null

            engine.eventQueue.post {
                if (disposed) return@post
                val location = engine.glModel.location

                val task = SelectLocationTask(location, view.landscapeController.host, locationId)
                task.landscapeIdOverride = landscapeIdForLocationId
                // The new task is started before any older one is cancelled; the older task's
                // finish callback leaves selectTask alone because it no longer holds that task.
                engine.waitScreenController.runTask(task, force)
                val oldSelectTask = selectTask
                if (oldSelectTask != null) {
                    Log2.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId)
                    oldSelectTask.cancel()
                }

                selectTask = task
                task.onFinishCallback = SelectTaskFinishListener()
            }
        }
    }

    fun dispose() {
        if (verbose) Log2.debug("WallpaperController.dispose()")
        // Set first so that callbacks already queued return without work.
        disposed = true
        if (started) {
            val widgetEvents = HostApp.getInstance().widgetEvents
            if (widgetEvents != null) {
                val momentSignal = widgetEvents.onMomentChange
                if (momentSignal != null) {
                    momentSignal.remove(momentListener)
                }
            }
            YoModel.options.onChange.remove(optionsListener)
            val renderHelper = renderHelper
            renderHelper?.dispose()
        }
        tiltController.setActive(false)
        // Both pending tasks are cancelled and their fields cleared; their finish callbacks only
        // clear a field that still holds their own task.
        val i1 = landscapeTask
        if (i1 != null) {
            i1.cancel()
        }
        landscapeTask = null
        val i2 = selectTask
        if (i2 != null) {
            i2.cancel()
        }
        selectTask = null
        if (started) {
            HostApp.getInstance().model.locationManager.onChange.remove(
                    locationChangeListener
            )
        }
        // locationDeltaListener is added in the same background step that first initializes
        // locationInfo, so both are removed under this check.
        if (this::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLocationListener)
            val location = engine.glModel.location
            location.onChange.remove(locationDeltaListener)
        }

        val manager = YoModel.landscapeManager
        val randomController = manager.randomController
        if (randomController.onSwitch.hasListener(randomLandscapeListener)) {
            randomController.onSwitch.remove(randomLandscapeListener)
        }
    }

    /**
     * Stops tilt and updates volume; the queued step sets the render mode and puts the renderer to
     * sleep once started.
     */
    fun onPause() {
        if (!active) return
        tiltController.setActive(false)
        updateVolume()
        engine.eventQueue.post {
            updateRenderMode()
            if (started) {
                val renderer = engine.renderer
                if (verbose) Log2.debug("onPause() before requestSleep()")
                renderer.requestSleep()
            }
        }

        // Stops following random landscape switches while hidden; refreshLandscape in onResume
        // adds the listener back if the landscape is still "#random".
        val manager = YoModel.landscapeManager
        val randomController = manager.randomController
        if (randomController.onSwitch.hasListener(randomLandscapeListener)) {
            randomController.onSwitch.remove(randomLandscapeListener)
        }
    }

    fun onResume() {
        if (!active) return
        // Tilt is only active in dynamic mode.
        tiltController.setActive(WallpaperOptions.isDynamicMode)
        updateVolume()
        refreshLandscape(false)
        engine.eventQueue.post {
            updateRenderMode()
            if (started) {
                val renderer = engine.renderer
                if (verbose) Log2.debug("onResume() before releaseSleep()")
                renderer.releaseSleep()
            }
        }
    }

    /**
     * Must run on the background thread. When the engine is paused the volume is forced to 0, so
     * an option volume of 0.8 becomes 0.0 while paused.
     */
    fun updateVolume() {
        TimeUtils.getBackgroundThread().assertThread()
        val volume = WallpaperOptions.sound.volume
        val volume2 = if (engine.isPaused) 0.0f else volume
        engine.soundManager.setVolume(volume2)
    }

    /**
     * Until this runs, the renderHelper calls in updateAnimationMode and dispose are skipped.
     */
    fun createRenderHelper() {
        renderHelper = RenderHelper(this)
    }

    fun start() {
        // Set first because updateAnimationMode at the end, and the queued callbacks, check this
        // flag.
        this.started = true

        // Must be called on the event queue's thread, which checkThread below enforces. Hiding the
        // wait screen is posted, and its callback then triggers setupHomeLocation.
        HostApp.getInstance().widgetEvents.onMomentChange.add(momentListener)
        val threadController = this.engine.eventQueue
        threadController.checkThread()
        val task = object : Action2 {
            override fun run() {
                engine.waitScreenController.screen.hide(waitScreenCallback)
            }
        }
        threadController.postRunnable(task)

        val homeId = this.lastLocationId ?: "#home"
        // Options and random-landscape listeners are added on the background thread, and only if
        // the controller was not disposed first.
        TimeUtils.getBackgroundThread().post {
            if (disposed) return@post
            reloadLandscape()
            YoModel.options.onChange.add(optionsListener)

            val manager = YoModel.landscapeManager
            val landscapeIdForLocationId = manager.findLandscapeIdForLocationId(homeId)
            val randomController = manager.randomController
            if (landscapeIdForLocationId == "#random" && !engine.isPaused) {
                randomController.seeCurrent()
                if (!randomController.onSwitch.hasListener(randomLandscapeListener)) {
                    randomController.onSwitch.add(randomLandscapeListener)
                }
            }
        }

        // Runs synchronously on the event queue thread and relies on started being already true.
        updateAnimationMode()
    }

    private fun refreshLandscape(force: Boolean) {
        // With lastLocationId null this looks up "#home". If its landscape is "#random" and the
        // engine is not paused, switches are followed and the current random pick is marked seen;
        // otherwise any random listener is removed.
        val locationId = this.lastLocationId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        val landscapeIdForLocationId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val isListeningRandomChanges = randomController.onSwitch.hasListener(randomLandscapeListener)
        if (landscapeIdForLocationId == "#random" && !engine.isPaused) {
            if (!isListeningRandomChanges) {
                randomController.onSwitch.add(randomLandscapeListener)
            }
            randomController.seeCurrent()
        } else if (isListeningRandomChanges) {
            randomController.onSwitch.remove(randomLandscapeListener)
        }
        // Turns aliases such as "#random" into a concrete landscape id before the comparison on
        // the event queue.
        val resolveLandscapeId = landscapeManager.resolveLandscapeId(landscapeIdForLocationId)
        val eventQueue = engine.eventQueue
        val actionTemp = object : Action2 {
            override fun run() {
                if (disposed) return
                updateLocationSelection(locationId, resolveLandscapeId, force)
            }
        }

        eventQueue.postRunnable(actionTemp)
    }

    fun startLandscapeTask(landscapeId: String, force: Boolean) {
        // Any earlier open is cancelled; the field is then set after runTask has been called.
        landscapeTask?.cancel()
        val host = engine.view.landscapeController.host
        val task = LandscapeOpenTask(host, landscapeId)
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // On finish the task is disposed and the field is cleared if it still holds this task.
                task.dispose()
                if (this@WallpaperController.landscapeTask === task) this@WallpaperController.landscapeTask = null
            }
        }

        engine.waitScreenController.runTask(task, force)
        landscapeTask = task
    }

    companion object {
        @JvmField
        var verbose = false
    }
}
