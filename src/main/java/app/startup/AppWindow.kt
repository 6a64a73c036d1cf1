/*
 * AppWindow drives the lifecycle of a window that shows a location's weather and landscape on a GL
 * view. The host calls onStart/onStop, pause/resume and onPreloadFinish on the background thread;
 * onPreloadFinish posts afterPreload to the GL thread, and that step sets the preloaded flag.
 * Until preloaded is set, selectLocation and loadLandscape throw. Location and landscape loads run
 * as tasks through the screen controller, and at most one of each kind is tracked. Both threads
 * share the disposing flag, and every posted runnable checks it before doing any work.
 */
package app.startup

import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.graphics.math.SoundManager
import app.tilt.TiltController
import view.GlView
import waitscreen.WaitScreen
import yo.lib.mp.gl.landscape.core.LandscapeOpenTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.options.GeneralOptions

/**
 * Subclasses supply the content hooks (start, stop, attach, render, pause, resume, native window
 * count), and this class decides when each one is called.
 */
abstract class AppWindow (val clientItem: String) {
	@JvmField
	val onReady: Signal<Any> = Signal()
	@JvmField
	val onContentReady: Signal<Any> = Signal()

	/**
	 * Dispatched after the preloaded content has been attached to the view.
	 */
	@JvmField
	val onPreloadFinish: Signal<Any> = Signal()

	@JvmField
	val onRedraw: Signal<Any> = Signal()
	@JvmField
	val onStart: Signal<Any> = Signal()
	@JvmField
	val onStop: Signal<Any> = Signal()
	@JvmField
	val onResume: Signal<Any> = Signal()
	@JvmField
	val onPause: Signal<Any> = Signal()
	@JvmField
	val onNativeWindowOpen: Signal<Any> = Signal()
	@JvmField
	val onNativeWindowClose: Signal<Any> = Signal()

    val bindings = CallbackHolder()

    lateinit var glModel: LocationModel
    lateinit var glThreadController: ThreadController

    /**
     * Whether the GL thread's controller is set (the GL surface has been created).
     */
    fun isGlThreadReady(): Boolean = this::glThreadController.isInitialized
    lateinit var glView: GlView
    lateinit var guideController: GuideController
    lateinit var gameController: WindowController

    /**
     * What the HUD's buttons do (the landscape button, the discount button, the more menu, the
     * location search).
     */
    val actionHandlers = ActionHandlers()
    lateinit var soundManager: SoundManager
    lateinit var accelerometerController: TiltController
    var textureAtlas: TextureAtlas? = null
    private var weatherUpdateTask: Runnable? = null

    var orientation = 1

    /**
     * The mode the window shows its landscapes in (handed to their context); in mode 2 no premium
     * trial is counted.
     */
    var landscapeMode = 0
    var active = false
    /**
     * Both flags start true, so the window counts as stopped and paused until onStart and resume
     * are called.
     */
    private var stopped = true
    private var paused = true
    private var disposing = false
    private var preloadFinished = false
    private var preloaded = false

    private var contentVisible = false
    /**
     * Whether the window's GL surface is up (its thread's controller is set); work for the GL
     * side is posted only then.
     */
    val hasNativeWindow: Boolean
        get() = isGlThreadReady()
    protected var frameCounter = 0
    /**
     * Raised by beforeNativeWindowOpen and lowered by afterNativeWindowClosed, which clamps it at
     * 0. restoreNativeWindowCounter may only overwrite it while it is 0.
     */
    var myNativeWindowCounter = 0
        private set
    var preloadTask: StartupController? = null
    protected var locationLoadTask: SelectLocationTask? = null
    internal var landscapeTask: LandscapeOpenTask? = null

    /**
     * Property initializers run in declaration order, so paused is already true here. If the
     * location manager has not started yet, a listener requests high-accuracy GPS on its start,
     * but only if the window is not paused at that moment.
     */
    init {
		val modelm = YoModel
		if (modelm.locationManager.isStarted) {
			if (!paused) {
				requestHighAccuracyGps()
			}
        }
		else {
			val start = modelm.locationManager.onStart
			start.add {
				if (!isPaused) {
					requestHighAccuracyGps()
                }
			}
        }
    }

    private val locationOptionsListener = object: EventListener<Event2> {
		override fun onEvent(event: Event2) {
			updateParallax()
        }
    }

    /**
     * Registered in afterPreload and removed in dispose. A change to the home or info of the
     * window's location posts ResumeIfIdleAction, but only when no location load is pending.
     */
    private val locationDeltaListener = object: EventListener<Event> {
		override fun onEvent(e: Event) {
			if (isDisposing) {
				return
            }
			val delta = (e as DeltaEvent).delta as LocationDelta
			if (delta.home || delta.info) {
				if (locationLoadTask == null) {
					val resumeRunnable = ResumeIfIdleAction(this@AppWindow)
					TimeUtils.getBackgroundThread().post(resumeRunnable)
                }
            }
        }
    }

    /**
     * Handed to the wait screen's hide() in attachListeners, so a redraw is requested once hiding
     * is done.
     */
    private val nativeWindowListener = object: WaitScreen.Callback {
		override fun onDone(any: Boolean) {
			requestRedraw()
        }
    }

    /**
     * Attached by updateLandscape only while the requested landscape is "#random" and the window
     * is not paused. pause, dispose and a later non-random selection detach it.
     */
    private val randomLandscapeListener = object: EventListener<Any?> {
		override fun onEvent(event: Any?) {
			val manager = YoModel.landscapeManager
			Logger.info("onRandomLandscapeChange(), currentId=" + manager.randomController.currentId);
			updateLandscape(false)
        }
    }

    /**
     * Clears locationLoadTask only if the finished task is still the current one. A replaced task
     * that finishes late leaves the newer task in place. Cancelled or failed tasks stop here;
     * otherwise the GL thread is flushed and the normalized id is posted to the background thread.
     */
    private val loadTaskListener = object: Task2.TaskFinishCallback {
		override fun onFinish(event: TaskEvent) {
			val task = event.task as SelectLocationTask
			if (task === locationLoadTask) {
				locationLoadTask = null
            }
			if (task.isCancelled || task.error != null) {
				return
            }
			glThreadController.flush()
			val locationId = LocationId.normalizeId(task.resolvedLocationId)
			val action = SelectLocationAction(locationId)
			TimeUtils.getBackgroundThread().post(action)
        }
    }
	private val accelerometerListener = ShakeListener()

    val isStopped: Boolean
		get() { return stopped }

    val isPaused: Boolean
		get() { return paused }

    val isDisposing: Boolean
		get() { return disposing }

    val isPreloadFinished: Boolean
		get() { return preloadFinished }

    val isPreloaded: Boolean
		get() { return preloaded }

    var isContentVisible: Boolean
		get() { return contentVisible }
		set(value: Boolean) { contentVisible = value }

    val hasOpenNativeWindows: Boolean
		get() { return myNativeWindowCounter > 0 }

    /**
     * Whether a location or landscape load of the window is running.
     */
    fun isBusy(): Boolean = locationLoadTask != null || landscapeTask != null

    /**
     * accelerometerController exists only after onPreloadFinish. onStart calls this only once
     * preloaded is set, and preloaded is set later, in afterPreload.
     */
    private fun startContent() {
		if (debugLog) {
			Logger.info("YoWindow.startContent()")
        }
		accelerometerController.setActive(true)
		onStartContent()
    }

    abstract protected fun onStartContent()

    private fun stopContent() {
		if (debugLog) {
			Logger.info("YoWindow.stopContent()")
        }
		accelerometerController.setActive(false)
		onStopContent()
    }

    abstract protected fun onStopContent()

    /**
     * Posted to the background thread, so the disposing check runs when the post runs, not when it
     * is requested.
     */
    private fun requestRedraw() {
		TimeUtils.getBackgroundThread().post {
			if (disposing) {
				return@post
            }
			onRedraw.dispatch(null)
        }
    }

    /**
     * Runs on the GL thread, posted from onPreloadFinish. preloaded is set first, even if the task
     * was cancelled. The view attaches the preload before the task is disposed and dropped. Only
     * after that are location changes subscribed, onPreloadFinish dispatched and the wait screen
     * hidden.
     */
    private fun afterPreload() {
		preloaded = true
		val task = preloadTask
		if (task == null) {
			throw IllegalStateException("Required value was null.")
        }
		if (task.isCancelled) {
			Logger.info("YoWindow.afterPreload(), isPreloadCancelled")
			return
        }
		glView.attachPreload(task)
		onAttachView()

        task.dispose()
		preloadTask = null
		glModel.location.onChange.add(locationDeltaListener)
		onPreloadFinish.dispatch(null)
		glThreadController.flush()
		attachListeners()
    }

    abstract protected fun onAttachView()

    /**
     * The requested location is the pending task's resolved id, or the current id if no load is
     * pending. If it differs from locationId, a location load starts (isForce is passed as the
     * second argument) and the landscape is left alone. Example: current "A", no task, locationId
     * "A", shown landscape "x", landscapeId "x": without isInfo nothing happens; with isInfo,
     * loadLandscape("x") runs.
     */
    private fun applyLandscapeSelection(locationId: String?, landscapeId: String, isInfo: Boolean, isForce: Boolean) {
		val locationIdCurrent = glModel.location.id
		val locationLoadTask = locationLoadTask
		var locationIdRequest: String? = locationIdCurrent
		if (locationLoadTask != null) {
			locationIdRequest = locationLoadTask.resolvedLocationId
        }
		if (locationIdRequest != locationId) {
			selectLocation(locationId, isForce)
			return
        }
		if (locationLoadTask != null) {
			return
        }
		// A pending landscape task's id wins over the shown landscape, so a load already under way
		// for the same id is not restarted.
		var landscapeIdCurrent = glView.landscapeHost.landscape.getInfo()?.id
		if (landscapeTask != null) {
			landscapeIdCurrent = landscapeTask!!.landscapeId
        }
		var reload = isInfo
		if (!reload) {
			reload = LandscapeInfo.normalizeId(landscapeIdCurrent) != LandscapeInfo.normalizeId(landscapeId)
        }
		if (!reload) {
			return
        }
		loadLandscape(landscapeId, isForce)
    }

    /**
     * Posted to the render stage rather than run directly, and skipped if disposal began before it
     * ran.
     */
    private fun attachListeners() {
		glView.renderStage.postRunnable(object: Action2 {
			override fun run() {
				if (disposing) {
					return
                }
				glView.screenController.screen.hide(nativeWindowListener)
            }

        })
    }

    /**
     * Registered as a bound reference in onPreloadFinish. A change to the whole set, the last geo
     * location, the home or the selection triggers updateLandscape(true).
     */
    internal fun onLocationManagerChange(event: Event2) {
		val delta = (event as DeltaEvent).delta as LocationManagerDelta
		if (delta.all || delta.lastGeoLocation || delta.home || delta.selection) {
			updateLandscape(true)
        }
    }

    private fun releaseHighAccuracyGps() {
		YoModel.locationManager.geoLocationMonitor.releaseHighAccuracy()
    }

    private fun requestHighAccuracyGps() {
		YoModel.locationManager.geoLocationMonitor.requestHighAccuracy()
    }

    /**
     * Called once in onPreloadFinish and again on every options change, so parallax follows the
     * option, except in static mode, where it stays off.
     */
    private fun updateParallax() {
		accelerometerController.isEnabled = GeneralOptions.parallax.isEnabled && !BuildConfig.isStaticMode
    }

    /**
     * Must run on the background thread. The counter and onNativeWindowOpen update even without a
     * GL surface. The GL side gets onNativeWindowCount(1) only when the surface exists and
     * signalNativeWindowCount is true. Example: two opens give a counter of 2 and two posted +1
     * calls.
     */
    fun beforeNativeWindowOpen(signalNativeWindowCount: Boolean = true) {
		if (debugLog) {
			Logger.info("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + myNativeWindowCounter);
        }
		TimeUtils.getBackgroundThread().assertThread()
		myNativeWindowCounter++
		onNativeWindowOpen.dispatch(null)
		if (!hasNativeWindow) {
			return
        }
		glThreadController.post(fun() {
			if (debugLog) {
				Logger.info("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
			if (disposing) {
				return
            }
			if (signalNativeWindowCount) {
				onNativeWindowCount(1)
            }
        }
		)
    }

    /**
     * Background thread only, and it throws if the location has no mainId yet. Both weather parts
     * are loaded with true. WeatherLoadRunnable is created and run only when weatherUpdateEnabled
     * is set and none exists yet, so repeated calls do not stack runnables.
     */
    fun refreshWeather() {
		TimeUtils.getBackgroundThread().assertThread()
		val location = glModel.location
		if (location.mainId == null) {
			throw RuntimeException("Location is not initialized yet, App.isDisposing=" + this.isDisposing);
        }
		val weather = location.weather
		weather.current.loadWeather(true)
		weather.forecast.loadWeather(true)
		if (weatherUpdateEnabled && weatherUpdateTask == null) {
			weatherUpdateTask = WeatherLoadRunnable(weather, this);
			weatherUpdateTask!!.run()
        }
    }

    /**
     * GL thread only, and only after preload; a null id is logged and ignored. The call is skipped
     * only when the location is already current and nothing is loading. A pending load is
     * cancelled and replaced even when its target equals locationId.
     */
    fun selectLocation(locationId: String?, isInfo: Boolean) {
		glThreadController.assertThread()
		if (!preloaded) {
			throw IllegalStateException("still preloading")
        }
		if (locationId == null) {
			Logger.severe("atomicSelectLocation(), locationId=null, skipped")
			return
        }
		val location = glModel.location
		if (location.id == locationId && locationLoadTask == null) {
			return
        }
		val landscapeHost = glView.landscapeHost
		val task = SelectLocationTask(location, landscapeHost, locationId!!)

        locationLoadTask?.cancel()
		locationLoadTask = task
		task.onFinishCallback = loadTaskListener
		val rsync = glView.screenController.screen.ensureLocationPanel()
		// Posted even though the call is already on the GL thread, and checked against disposing
		// when it runs.
		glThreadController.post(fun () {
			if (disposing) {
				return
            }
			rsync.selectLocation(locationId)
        }
		)
		glView.screenController.runTask(task, isInfo)
    }

    /**
     * A request for the landscape already loading returns the running task. A different id cancels
     * that task and starts a new one, which becomes landscapeTask after runTask.
     */
    fun loadLandscape(landscapeId: String, isInfo: Boolean): LandscapeOpenTask {
		if (!preloaded) {
			throw IllegalStateException("still preloading")
        }
		if (landscapeTask != null) {
			if (landscapeTask!!.landscapeId == landscapeId) {
				return landscapeTask!!
            }
			landscapeTask!!.cancel()
        }
		val landscapeHost = glView.landscapeHost
		val task = LandscapeOpenTask(landscapeHost, landscapeId)
		task.onFinishCallback = DisposeAndResetListener(task, this)
		glView.screenController.runTask(task, isInfo)
		landscapeTask = task
		return task
    }

    /**
     * Background thread only. The counter drops by one; if it goes below zero, the value is sent
     * to CrashReporter and the counter is reset to 0. Example: at 0, a close gives -1, which is
     * reported and then set to 0.
     */
    fun afterNativeWindowClosed(doDecrement: Boolean = true) {
		if (debugLog) {
			Logger.info("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + myNativeWindowCounter)
        }
		TimeUtils.getBackgroundThread().assertThread()
		val n = myNativeWindowCounter - 1
		myNativeWindowCounter = n
		if (n < 0) {
			CrashReporter.setIntKey("nativeWindowCounter", n)
			CrashReporter.recordException(IllegalStateException("nativeWindowCounter < 0"))
			myNativeWindowCounter = 0
        }
		onNativeWindowClose.dispatch(null)
		if (!hasNativeWindow) {
			return
        }
		glThreadController.post(fun() {
			if (doDecrement) {
				onNativeWindowCount(-1)
            }
        }
		)
    }

    /**
     * A duplicate start is only logged and the call goes on. While preloading, the start is
     * forwarded to the preload task; content starts only once preloaded and not disposing.
     */
    fun onStart() {
		if (debugLog) {
			Logger.info("App.onStart()");
        }
		if (!stopped) {
			Logger.severe("App.onStart(), already started")
        }
		stopped = false
		onStart.dispatch(null)
		val task = preloadTask
		task?.onAppStart()
		if (preloaded && !disposing) {
			startContent()
        }
    }

    abstract protected fun onPause()

    /**
     * Mirrors onStart. A duplicate stop is logged, and content is stopped only after preload and
     * outside disposal.
     */
    fun onStop() {
		if (debugLog) {
			Logger.info("App.onStop()")
        }
		if (stopped) {
			Logger.severe("App.onStop(), already stopped")
        }
		stopped = true
		onStop.dispatch(null)

		val task = preloadTask
		if (task != null) {
			task.onAppStop()
        }
		if (preloaded && !disposing) {
			stopContent()
        }
    }

    /**
     * Needs preloadTask to be set and throws otherwise. A cancelled task, disposal or a task error
     * returns before preloadFinished is set, so dispose skips the listeners that are added below;
     * an error is also reported. The tilt controller's active state follows stopped.
     * onAfterPreload is called right after posting afterPreload and may run before preloaded is
     * true.
     */
    fun onPreloadFinish() {
		val task = preloadTask
		if (task == null) {
			throw IllegalStateException("Required value was null.")
        }
		if (debugLog) {
			Logger.info("YoWindow.onPreloadFinish()")
        }
		if (task.isCancelled) {
			if (debugLog) {
				Logger.info("YoWindow.onPreloadFinish(), cancelled")
            }
			return
        }
		if (disposing) {
			return
        }
		val error = task.error
		if (error != null) {
			Logger.severe("Preload task finished with an error, error=" + error)
			CrashReporter.setStringKey("error", error.toString())
			CrashReporter.recordException(IllegalStateException("Preload task finished with an error"))
			return
        }
		preloadFinished = true
		accelerometerController = TiltController()
		var onAccelerometerShake = accelerometerController.shakeEvent
		onAccelerometerShake.add(accelerometerListener);
		accelerometerController.setActive(!stopped)
		val modelm = YoModel
		val onLocaMan = modelm.locationManager.onChange
		onLocaMan.add(::onLocationManagerChange)
		modelm.options.onChange.add(locationOptionsListener)
		updateParallax()

		// When the window is still stopped, the content stop hook runs once now, because onStop
		// would have skipped it before preload.
		if (stopped) {
			stopContent()
        }
		glThreadController.post {
			if (disposing) {
				return@post
            }
			afterPreload()
        }
		onAfterPreload()
    }

    abstract protected fun onAfterPreload()

    /**
     * Does nothing in locked or static mode. A requested "#random" landscape subscribes to random
     * switches only while the window is not paused. The reload-pending flag is read and cleared
     * here. The selection is then applied on the GL thread if a surface exists.
     */
    fun updateLandscape(isForce:Boolean) {
		if (BuildConfig.isLandscapeLocked || BuildConfig.isStaticMode) {
			return
        }
		val model = YoModel
		val locationId = model.locationManager.selectedId
        val manager = model.landscapeManager
		val landscapeIdRequested = manager.findLandscapeIdForLocationId(locationId)
        val ranctl = manager.randomController
		var isListening = ranctl.onSwitch.hasListener(this.randomLandscapeListener)
		if ("#random" == landscapeIdRequested && !paused) {
			if (!isListening) {
				ranctl.onSwitch.add(randomLandscapeListener)
            }
			ranctl.seeCurrent()
        }
		else if (isListening) {
			ranctl.onSwitch.remove(randomLandscapeListener)
        }

		val landscapeId = manager.resolveLandscapeId(landscapeIdRequested)
		val info = LandscapeInfoCollection.get(landscapeId)
		var needReload = false
		if (info != null) {
			needReload = info.isReloadPending
			if (needReload) {
				info.isReloadPending = false
            }
        }
		if (!hasNativeWindow) {
			return
        }
		glThreadController.post(fun() {
			if (disposing) {
				return
            }
			applyLandscapeSelection(locationId, landscapeId, needReload, isForce)
        }
		)
    }

    open fun onDispose() {}

    abstract protected fun onNativeWindowCount(nativeWindowCounterDelta: Int)

    /**
     * The GL thread controller is disposed before disposing is set. All three tasks are cancelled
     * and dropped. Listeners are removed only under the flags that guarded their registration:
     * preloaded for the location listener, preloadFinished for the location manager, tilt and
     * options listeners.
     */
    open fun dispose() {
		if (hasNativeWindow) {
			glThreadController.dispose()
        }
		disposing = true

        if (preloadTask != null) {
			preloadTask!!.cancel()
        }
		preloadTask = null
		if (locationLoadTask != null) {
			locationLoadTask!!.cancel()
        }
		locationLoadTask = null
		if (landscapeTask != null) {
			landscapeTask!!.cancel()
        }
		landscapeTask = null

		val model = YoModel
		val randomController = model.landscapeManager.randomController
		if (randomController.onSwitch.hasListener(randomLandscapeListener)) {
			randomController.onSwitch.remove(randomLandscapeListener)
        }

		if (preloaded) {
			glModel.location.onChange.remove(locationDeltaListener)
        }
		if (preloadFinished) {
			// Bound references to the same function are equal, so this removes the one bound in onPreloadFinish().
			model.locationManager.onChange.remove(::onLocationManagerChange)
			accelerometerController.shakeEvent.remove(accelerometerListener)
			accelerometerController.setActive(false)
			model.options.onChange.remove(locationOptionsListener)
        }
		onDispose()
    }

    fun requestRender() {
		onRender()
    }

    protected abstract fun onRender();

    fun notifyNativeWindowOpen() {
		beforeNativeWindowOpen(true)
    }

    fun notifyNativeWindowClosed() {
		afterNativeWindowClosed(true)
    }

    /**
     * A second pause is logged and ignored, unlike resume. High-accuracy GPS is released only if
     * the location manager's load task succeeded. Random-switch listening stops before the signal
     * and the subclass hook run.
     */
    fun pause() {
		if (debugLog) {
			Logger.info("App.pause()");
        }
		if (paused) {
			Logger.severe("App.pause(), already paused")
			return
        }
		paused = true
		val model = YoModel
		if (model.locationManager.loadTask.isSuccess) {
			releaseHighAccuracyGps()
        }

		val ranctl = model.landscapeManager.randomController
		if (ranctl.onSwitch.hasListener(randomLandscapeListener)) {
			ranctl.onSwitch.remove(randomLandscapeListener)
        }
		onPause.dispatch(null)
		onPause();
	}

    /**
     * paused is cleared before updateLandscape, so a "#random" landscape gets its switch listener
     * attached again on resume.
     */
    fun resume() {
		if (debugLog) {
			Logger.info("App.resume()");
        }
		if (!paused) {
			Logger.severe("App.resume(), already resumed");
        }
		paused = false
		if (YoModel.locationManager.isStarted) {
			requestHighAccuracyGps()
        }
		onResume.dispatch(null)
		if (preloaded) {
			updateLandscape(false)
        }
		onResume()
    }

    abstract protected fun onResume()

    /**
     * Allowed only while the counter is 0; otherwise the value is reported and the call throws.
     * onNativeWindowOpen is dispatched once whatever the count, and the whole count is posted to
     * the GL side in one onNativeWindowCount call.
     */
    fun restoreNativeWindowCounter(nativeWindowCounter: Int) {
		if (myNativeWindowCounter != 0) {
			CrashReporter.setLongKey("myNativeWindowCounter", myNativeWindowCounter.toLong())
			throw IllegalStateException("myNativeWindowCounter is not 0")
        }
		myNativeWindowCounter = nativeWindowCounter
		onNativeWindowOpen.dispatch(null)
		glThreadController.post(fun() {
			if (disposing) {
				return
            }
			onNativeWindowCount(nativeWindowCounter)
        }
		)
    }

    /**
     * Each action does nothing until it is set. landscapeAction and discountAction are set only
     * through their setOn methods, while moreAction and searchAction are assigned directly.
     */
    class ActionHandlers {
        var landscapeAction: () -> Unit = {}
            private set
        var discountAction: () -> Unit = {}
            private set
        var moreAction: () -> Unit = {}
        var searchAction: () -> Unit = {}

        fun setOnLandscapeButtonTap(action: () -> Unit) {
            landscapeAction = action
        }

        fun setOnDiscountButtonTap(action: () -> Unit) {
            discountAction = action
        }
    }

	/**
	 * debugLog gates the info logs in the lifecycle methods. weatherUpdateEnabled decides whether
	 * refreshWeather creates a WeatherLoadRunnable.
	 */
	companion object {

		@JvmField
		var debugLog = false
		@JvmField
        var weatherUpdateEnabled = false
    }
}
