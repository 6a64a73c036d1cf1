/*
 * Runs subclass work through a CoroutineTaskExecution created in doStart, with doRun as the work
 * hook and the listener's onFinish deciding how the task ends. With isAutoFinish set, errorFinish
 * only stores the error, and onFinish later either delivers it or calls done() once. Without
 * isAutoFinish, done() and errors are posted straight to the task's thread controller.
 * Cancellation goes to the execution, which cancels its coroutine job.
 */
package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

abstract class CoroutineTask(val scope: CoroutineScope) : Task2() {
    /**
     * Held here until onFinish runs; only onFinish reads it.
     */
    private var pendingError: RsError? = null
    var isAutoFinish = true
    /**
     * Stops onFinish from calling done() a second time when the subclass has already called it.
     */
    private var wasDoneCalled = false
    open fun doRun() {

    }

    private fun threadRun() {
        doRun()
    }

    override fun doCancel() {
        threadController.threadCheck()
        execution.cancel()
    }

    override fun doStart() {
        threadController.threadCheck()
        execution = CoroutineTaskExecution(scope, object : ExecutionListener() {
            override fun onFinish() {
                // A cancelled task was already finished by cancel(), so onFinish does nothing
                // more.
                if (isCancelled) return
                val e = pendingError
                if (e == null) {
                    if (isAutoFinish) {
                        if (wasDoneCalled) {
                            return
                        }
                        wasDoneCalled = true
                        done()
                    }
                    return
                }
                // Deliver the stored error through the base implementation
                super@CoroutineTask.errorFinish(e)
            }

            override fun runOnThread() {
                threadRun()
            }
        })
        // The flag is copied when the task starts, but onFinish reads isAutoFinish again when it
        // runs.
        execution.autoFinish = isAutoFinish
        execution.threadController = threadController
        execution.start()
    }

    lateinit var execution: CoroutineTaskExecution
    override fun done() {
        threadController.runOnThread {
            wasDoneCalled = true
            super.done()
        }
    }

    override fun errorFinish(error: RsError) {
        // Without auto-finish, nothing else would deliver the error, so it is posted to the thread
        // at once.
        if (!isAutoFinish) {
            threadController.runOnThread {
                super.errorFinish(error)
            }
            return
        }
        // With isAutoFinish, deferred: the error is delivered only when the execution's onFinish runs.
        pendingError = error
    }
}
