package app.startup

import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2

/**
 * The landscape window's start and session, under the host that shows it (a fragment): the
 * preload ([startLoading], [setPreloadTask]), the host's start and stop ([onHostStart],
 * [onHostStop]), the session's pause and resume, and the pause levels. The window is launched
 * once its preload is over ([setPreloading] false) and its host has started: then [doStart] runs,
 * once; [doStop] runs when a launched window is disposed. [AppWindow]'s hooks are handed on to the
 * do* ones.
 */
abstract class StartupBase(clientItem: String) : AppWindow(clientItem) {
    /**
     * Dispatched after [doStart].
     */
    val onStarted = Signal<Any?>()

    /**
     * How the host started the window (1 a launcher start, 2 a start with stored state); 0 when
     * the host does not tell.
     */
    var startType = 0

    /**
     * Pause requests counted while the landscape can't take them yet; replayed after the preload.
     */
    protected var pauseLevel = 0

    private var loading = false
    private var preloading = true
    private var launched = false
    private var hostStarted = false
    private var startTask: Task2? = null

    fun startLoading() {
        loading = true
        preloading = true
    }

    fun setPreloadTask(task: StartupController) {
        preloadTask = task
        task.onFinishSignal.add { onPreloadFinish() }
    }

    /**
     * Ends the preload (false) once the preloaded landscape is in place; launches the window when
     * its host has started.
     */
    fun setPreloading(value: Boolean) {
        preloading = value
        launchIfDue()
    }

    /**
     * Whether the preload is over and the landscape takes requests.
     */
    fun isReady(): Boolean = loading && !preloading

    fun isLaunched(): Boolean = launched

    /**
     * Whether the host has started (is visible).
     */
    fun isStarted(): Boolean = hostStarted

    fun isDestroyed(): Boolean = isDisposing

    fun isFinishing(): Boolean = isDisposing

    /**
     * Runs the start's task (the splash's end) now; [dispose] cancels it if it is still running.
     */
    fun setStartTask(task: Task2) {
        startTask = task
        task.start()
    }

    fun onHostStart() {
        hostStarted = true
        onStart()
        launchIfDue()
    }

    fun onHostStop() {
        hostStarted = false
        onStop()
    }

    fun resumeSession() {
        resume()
    }

    fun pauseSession() {
        pause()
    }

    private fun launchIfDue() {
        if (launched || isDisposing || !hostStarted || !isReady()) return
        launched = true
        doStart()
        onStarted.dispatch(null)
    }

    /**
     * A positive level pauses the landscape, a negative one resumes it.
     */
    open fun addPauseLevel(dLevel: Int) {
        pauseLevel += dLevel
    }

    override fun dispose() {
        startTask?.let { if (it.isRunning) it.cancel() }
        startTask = null
        if (launched) {
            doStop()
        }
        super.dispose()
    }

    override fun onPause() = doPause()

    override fun onResume() = doResume()

    override fun onStartContent() = doStartContent()

    override fun onStopContent() = doStopContent()

    override fun onAfterPreload() = doAfterPreload()

    /**
     * A native window over the landscape (a dialog, a screen) pauses it while open.
     */
    override fun onNativeWindowCount(nativeWindowCounterDelta: Int) {
        addPauseLevel(nativeWindowCounterDelta)
    }

    override fun onAttachView() {
        onContentReady.dispatch(null)
    }

    override fun onRender() {
        onRedraw.dispatch(null)
    }

    protected abstract fun doStart()

    protected abstract fun doStop()

    protected abstract fun doPause()

    protected abstract fun doResume()

    protected abstract fun doStartContent()

    protected abstract fun doStopContent()

    protected abstract fun doAfterPreload()

    companion object {
        @JvmField
        var isDebug = false
    }
}
