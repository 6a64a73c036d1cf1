/*
 * Puts tasks under a WaitScreen: each task passed to runTask is added to a watcher TaskGroup that
 * is also the screen's task, either right after the screen is shown opaque or once its fade-in
 * ends. When the group starts, a stuck timer is started that reports the group and the recent log
 * if it fires. When the group finishes, that timer is reset and, a few worker-thread posts later,
 * the screen is hidden if the group is empty. running brackets a session: onStart dispatches
 * startSignal, and onFinish dispatches finishSignal after a successful fade-out. startWatching
 * sends new tasks from the renderer's manager to runTask.
 */
package waitscreen

import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.LogBuffer
import app.core.Logger
import app.core.TimeUtils
import app.time.IdleTimer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.YoModel

/**
 * Controller for the wait screen.
 *
 * @property[renderer] object on which task manager is available
 * ([RenderStage.manager]).
 * */
class WaitScreenController(
    private val renderer: RenderStage
) {
    /**
     * running is true between onStart and onFinish; watching is set by startWatching and checked
     * in dispose.
     */
    private var running = false
    private var watching = false
    val startSignal = Signal<Any?>()
    val finishSignal = Signal<Any?>()

    /**
     * Used in log messages.
     * */
    var debugName: String = "empty"
    val screen = WaitScreen()

    /**
     * Tasks passed to [runTask] are added to this task as children.
     * */
    private val watcherTask: TaskGroup

    /**
     * Works until [dispose].
     * Tracks timeouts in [watcherTask].
     * */
    private var stuckTimer: IdleTimer? = null

    /**
     * The timer is created lazily once, with 20 * 1000L = 20000 as its first argument, and then
     * restarted each time the group starts.
     */
    private val startListener = EventListener { event: Event2? ->
        var stuckTimer = stuckTimer
        if (stuckTimer == null) {
            stuckTimer = IdleTimer(20 * 1000L, 1)
            // The report listener is added with addOnceListener, so this timer reports at most
            // once.
            stuckTimer.onTick.addOnceListener(EventListener { event: Event2? ->
                val message: String = """
     WaitScreen stuck, myWatcherTask...
     $watcherTask
     log...
     ${LogBuffer.getRecentLog()}
     """.trimIndent()
                // Build flags choose the reporting path: log only, throw, or record a crash with
                // the message attached as a key.
                if (BuildConfig.logErrorsOnly) {
                    Logger.severe(message)
                } else {
                    if (BuildConfig.throwOnErrors) {
                        throw RuntimeException(message)
                    } else {
                        CrashReporter.setStringKey("text", message)
                        CrashReporter.recordException(IllegalStateException("WaitScreen stuck"))
                    }
                }
            })
            this.stuckTimer = stuckTimer
        }
        stuckTimer.start()
    }

    /**
     * When all tasks ended.
     * */
    private val finishListener = EventListener<Event2> {
        // Relies on startListener having created the timer; throws otherwise.
        checkNotNull(stuckTimer).reset()
        scheduleCheck()
    }

    /**
     * Called when the screen fade-out completes, finishes the session on success.
     * */
    private val fadeCallback = object : WaitScreen.Callback {
        override fun onDone(success: Boolean) {
            // A cut-short fade-out leaves the session running.
            if (!success) return
            onFinish()
        }
    }
    private val taskStartListener: EventListener<Any>

    init {
        val watcherTask = TaskGroup()
        watcherTask.name = "WatcherTask, " + watcherTask.name
        watcherTask.setWatcher(true)
        // Using the group as the screen's task makes the screen's finished state follow the group.
        screen.setTask(watcherTask)
        this.watcherTask = watcherTask
        watcherTask.onStartSignal.addListener(startListener)
        watcherTask.onFinishSignal.addListener(finishListener)
        // 0.3 s gives a 300 ms fade.
        screen.duration = 0.3f
        screen.setVisible(true)
        screen.invalidate()

        // Reads the manager's newTask when the signal fires, and defers runTask through the
        // screen's thread controller. The task is skipped if it has finished by then, and is
        // always shown immediately.
        taskStartListener = EventListener<Any> {
            val task = checkNotNull(renderer.manager.newTask)
            val controller = screen.threadController
            controller.postAction(Action2 {
                if (!task.isFinished) {
                    runTask(task, true)
                }
            })
            task.onFinishSignal.addListener(object : EventListener<Event2?> {
                override fun onEvent(e: Event2?) {
                    task.onFinishSignal.removeListener(this)
                }
            })
        }
    }

    private fun onFinish() {
        if (!running) {
            Logger.severe("WaitScreenController.onFinish(), not running, name=$debugName")
            return
        }
        running = false
        finishSignal.dispatch(null)
    }

    /**
     * Hides the screen a few thread ticks later if [watcherTask] has no children.
     * */
    private fun scheduleCheck() {
        // Must be called on the worker thread. The three nested posts delay the emptiness check,
        // so a task added during those turns keeps the screen up.
        val log = checkNotNull(TimeUtils.getWorkerThread())

        log.checkThread()
        log.post {
            log.post {
                log.post {
                    if (screen.isDisposed) return@post

                    if (watcherTask.children.size != 0) {
                        return@post
                    }
                    screen.hide(fadeCallback)
                }
            }
        }
    }

    private fun onStart() {
        if (running) {
            Logger.severe("WaitScreenController.onStart(), already running, name=$debugName")
            return
        }
        running = true
        startSignal.dispatch(null)
    }

    /**
     * @param[immediate] if true then the screen is shown opaque
     * without fade in animation.
     * */
    fun runTask(task: Task2, immediate: Boolean) {
        var immediate = immediate
        // A renderer that needs a render forces the immediate path.
        if (renderer.needsRender()) {
            immediate = true
        }
        if (task.isFinished) return
        if (!running) onStart()
        // Immediate path: the task joins the group at once and is started later on its own thread.
        // If it was cancelled by then it is removed instead, and it is not started if it is
        // already running or finished.
        if (immediate) {
            screen.showOpaque()
            watcherTask.add(task)
            val controller = screen.threadController
            controller.postAction(Action2 {
                if (task.isCancelled) {
                    watcherTask.remove(task)
                    return@Action2
                }
                val taskController = task.threadController
                taskController.post {
                    if (task.isFinished || task.isRunning) {
                        return@post
                    }
                    task.start()
                }
            })
            return
        }
        // Fade path: the task joins the group only when the fade-in ends, for either outcome. If
        // the group is still empty afterwards, for example because the task was cancelled or
        // finished meanwhile, the screen is hidden again.
        val callback = object : WaitScreen.Callback {
            override fun onDone(success: Boolean) {
                if (!task.isCancelled && !task.isFinished) {
                    // After the fade-in, alpha is expected to be 1; any other value is reported.
                    if (screen.alpha != 1F) {
                        CrashReporter.recordException(IllegalStateException("unexpected condition, this.name=$debugName"))
                    }
                    watcherTask.add(task)
                    if (!task.isRunning) {
                        task.start()
                    }
                }
                if (watcherTask.children.size == 0) {
                    screen.hide(fadeCallback)
                }
            }
        }
        screen.show(callback)
    }

    fun dispose() {
        screen.dispose()
        renderer.manager.onNewTask.removeListener(taskStartListener)
        // The watcher group is cancelled only if startWatching ran.
        if (watching) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.removeListener(finishListener)
        }
        stuckTimer?.let {
            if (it.isRunning()) {
                it.reset()
            }
            stuckTimer = null
        }
    }

    val isRunning: Boolean
        get() = running

    /**
     * Shows the screen for new tasks of the renderer's task manager.
     * */
    fun startWatching() {
        watching = true
        // Supplies the location manager that WaitScreen.ensureLocationPanel needs.
        screen.locationManager = YoModel.locationManager
        renderer.manager.onNewTask.addListener(taskStartListener)
    }
}
