package app.startup

import android.content.Context
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2

/**
 * The landscape window's start and session, under the host that shows it (a fragment): the
 * preload ([startLoading], [preloadTask]), the host's start and stop ([onHostStart],
 * [onHostStop]), the session's pause and resume, and the pause levels. The window is launched
 * once its preload is over ([setPreloading] false) and its host has started: then [doStart] runs,
 * once; [doStop] runs when a launched window is disposed. [AppWindow]'s hooks are handed on to the
 * do* ones.
 */
abstract class StartupBase(clientItem: String) : AppWindow(clientItem) {
    /**
     * Dispatched by the window at the end of its [doStart].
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

    /**
     * Who shows the window: 2 the screen saver (daydream), 3 the TV screen; 0 the app.
     */
    var role = 0

    /**
     * Set when the preload has started; a second preload on the window is refused.
     */
    var preloadStarted = false

    /**
     * Set once the preload has set up the stage; a location known after that is selected through
     * [deferredTasks].
     */
    var startupActive = false

    /**
     * Whether the sound is on for this window.
     */
    var soundEnabled = false

    /**
     * The window runs without a visible host (a preview); it keeps its loader's task.
     */
    var backgroundMode = false

    /**
     * The task the window shows as loading, dropped once the UI has loaded.
     */
    val loader = Loader()

    /**
     * Work the preload defers to a later pass of the GL thread.
     */
    val deferredTasks = DeferredTasks()

    abstract val context: Context

    private var loading = false
    private var preloading = true
    private var launched = false
    private var hostStarted = false
    private var startTask: Task2? = null

    fun startLoading() {
        loading = true
        preloading = true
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

    /**
     * Nothing yet: the window's work after the preload reads the attached screen, so it runs in
     * [onAttachView].
     */
    override fun onAfterPreload() {
    }

    /**
     * A native window over the landscape (a dialog, a screen) pauses it while open.
     */
    override fun onNativeWindowCount(nativeWindowCounterDelta: Int) {
        addPauseLevel(nativeWindowCounterDelta)
    }

    override fun onAttachView() {
        doAfterPreload()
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

    class Loader {
        var task: Task2? = null
    }

    /**
     * Lambdas posted to the GL thread; [clear] drops the ones that have not run yet.
     */
    inner class DeferredTasks {
        private val pending = ArrayList<() -> Unit>()

        fun post(lambda: () -> Unit) {
            pending.add(lambda)
            glThreadController.post {
                if (pending.remove(lambda)) lambda()
            }
        }

        fun clear() {
            pending.clear()
        }
    }

    companion object {
        @JvmField
        var isDebug = false
    }
}
