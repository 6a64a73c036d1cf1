package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Waits for a task at most timeoutMs; 0 waits without a limit. The task is started when it has
 * not been. On a timeout the task goes on in the background and this one finishes with a
 * "timeout" error, or succeeds when finishOnTimeout is set.
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task2) : Task2() {
    @JvmField
    var finishOnTimeout = false

    /**
     * Set once the wait has run out.
     */
    @JvmField
    var isTimeout = false

    @JvmField
    val onTimeoutSignal = Signal<Any>()

    val timeoutSignal: Signal<Any>
        get() = onTimeoutSignal

    private val timeoutLambda: () -> Unit = { onTimeout() }

    private val taskFinishListener = EventListener<Event2> { onTaskFinish() }

    fun setFinishOnTimeout(value: Boolean) {
        finishOnTimeout = value
    }

    override fun doStart() {
        isTimeout = false
        if (task.isFinished && !task.isRunning) {
            onTaskFinish()
            return
        }
        task.onFinishSignal.add(taskFinishListener)
        if (timeoutMs > 0) threadController.postDelayed(timeoutLambda, timeoutMs)
        if (!task.isRunning) task.start()
    }

    override fun doCancel() {
        threadController.cancel(timeoutLambda)
        task.onFinishSignal.remove(taskFinishListener)
        if (task.isRunning && task.isCancellable) task.cancel()
    }

    private fun onTaskFinish() {
        task.onFinishSignal.remove(taskFinishListener)
        threadController.cancel(timeoutLambda)
        if (!isRunning) return
        val error = task.error
        if (error != null) {
            errorFinish(error)
        } else {
            done()
        }
    }

    private fun onTimeout() {
        if (!isRunning) return
        task.onFinishSignal.remove(taskFinishListener)
        isTimeout = true
        onTimeoutSignal.dispatch(this)
        if (finishOnTimeout) {
            done()
        } else {
            errorFinish(RsError("timeout", "Timeout expired, ms=$timeoutMs"))
        }
    }
}
