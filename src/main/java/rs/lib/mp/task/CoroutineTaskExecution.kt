/*
 * Launches the listener's runAsync on Dispatchers.Default within the given scope. When autoFinish
 * is set, the listener's run() is then posted back to the thread controller. cancel() stops the
 * launched job.
 */
package rs.lib.mp.task

import app.core.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.lib.mp.thread.ThreadController

class CoroutineTaskExecution(
    private val scope: CoroutineScope,
    val runnable: ExecutionListener,
) {
    lateinit var job: Job
    var autoFinish = false
    private var isStopped = false
    /**
     * The default is the background thread; CoroutineTask replaces it with the task's own
     * controller.
     */
    var threadController: ThreadController = TimeUtils.getBackgroundThread()

    fun cancel() {
        threadController.threadCheck()
        // If start() has not been called, no job exists yet and there is nothing to cancel.
        if (!this::job.isInitialized) return
        job.cancel()
    }

    fun scheduleRun() {
        if (isStopped) {
            return
        }
        threadController.runOnThread {
            runnable.run()
        }
    }

    fun start() {
        // The job is assigned here, so cancel() only takes effect after start().
        job = scope.launch(Dispatchers.Default) {
            runnable.runAsync()
            if (!autoFinish) return@launch
            scheduleRun()
        }
    }

}
