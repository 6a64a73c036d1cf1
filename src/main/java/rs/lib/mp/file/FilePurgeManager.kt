package rs.lib.mp.file

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TimeoutTask

/**
 * Runs the purge task after the watched tasks have finished.
 * It can be additionally wrapped into timeout task.
 */
object FilePurgeManager {
    /**
     * Holds at most one purge task. It is cleared when that task finishes.
     */
    private var purgeTask: Task2? = null
    val watcherTask = TaskGroup()
    private var isPurgePending = false
    private var replaceListener: PurgeReplaceListener? = null

    init {
        watcherTask.isWatcher = true
    }

    private fun runPurge() {
        Logger.info("FilePurgeManager.purge()")
        // The purge task must exist and must have neither started nor finished, otherwise this
        // throws.
        val task = purgeTask ?: throw IllegalStateException("Required value was null.")
        if (task.isRunning) throw IllegalStateException("purge task running")
        if (task.isFinished) throw IllegalStateException("purge task finished")

        task.onFinishSignal.add(PurgeFinishListener())
        task.start()
    }

    fun createTimeoutTask(): TimeoutTask? {
        return purgeTask?.let {
            // Wraps the purge task in a 5000 ms timeout that finishes instead of waiting. A
            // timeout throws in debug builds and is only recorded otherwise. Returns null when no
            // purge task is set.
            val task = TimeoutTask(5000, it)
            task.finishOnTimeout = true
            task.onTimeoutSignal.add(PurgeTimeoutListener())
            return task
        }
    }

    /**
     * Adds a running task to the watcher.
     * A replaced purge task is started only after the watcher has finished.
     */
    fun watch(task: Task2) {
        // Only running tasks may be watched. The task is recorded for the crash report before
        // throwing.
        if (!task.isRunning) {
            CrashReporter.setStringKey("task", task.toString())
            throw IllegalStateException("Task is not running")
        }
        watcherTask.add(task)
    }

    /**
     * Cancels the current purge task and replaces it.
     * The new task is started right away when the watcher is not running,
     * otherwise when the watcher finishes.
     */
    fun replacePurgeTask(purgeTask: Task2) {
        this.purgeTask?.cancel()
        this.purgeTask = purgeTask
        // While watched tasks run, the purge waits for the watcher to finish.
        if (watcherTask.isRunning) {
            isPurgePending = true
            if (replaceListener == null) {
                val listener = PurgeReplaceListener(purgeTask)
                replaceListener = listener
                watcherTask.onFinishSignal.add(listener)
            }
        } else {
            runPurge()
        }
    }

    class PurgeReplaceListener(private val purgeTask: Task2) : EventListener<Event2> {

        /**
         * Starts the current purge task once the watcher finishes. It throws if the watcher is
         * running again by then.
         */
        override fun onEvent(event: Event2) {
            if (!isPurgePending) return
            if (watcherTask.isRunning) {
                throw IllegalStateException("Wathcer task already running")
            }
            isPurgePending = false
            runPurge()
        }
    }

    class PurgeTimeoutListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            val e = IllegalStateException("File purge timeout")
            if (BuildConfig.DEBUG) {
                throw e
            }
            CrashReporter.recordException(e)
        }
    }

    class PurgeFinishListener : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            Logger.info("FilePurgeManager, purge finished")
            FilePurgeManager.purgeTask = null
        }
    }
}
