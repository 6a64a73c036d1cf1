/*
 * doStart posts onDelay through the task's thread controller; onDelay finishes at once or hooks
 * taskFinishListener and starts the task, and onTaskFinish passes that task's error on as this
 * one's.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener

/**
 * Waits delayMs, then starts the given task, if any, and finishes when it finishes.
 */
class DelayTask @JvmOverloads constructor(private val delayMs: Long, private val task: Task2? = null) : Task2() {
    /**
     * Kept in a field so that doCancel hands cancel the same lambda that doStart posted.
     */
    private val delayLambda: () -> Unit = { onDelay() }

    private val taskFinishListener = EventListener<Event2> { onTaskFinish() }

    override fun doStart() {
        threadController.postDelayed(delayLambda, delayMs)
    }

    override fun doCancel() {
        threadController.cancel(delayLambda)
        val task = task ?: return
        task.onFinishSignal.remove(taskFinishListener)
        if (task.isRunning && task.isCancellable) task.cancel()
    }

    private fun onDelay() {
        // A delay that fires after this task has stopped running does nothing.
        if (!isRunning) return
        val task = task
        if (task == null) {
            done()
            return
        }
        task.onFinishSignal.add(taskFinishListener)
        if (!task.isRunning) task.start()
    }

    private fun onTaskFinish() {
        val task = task ?: return
        task.onFinishSignal.remove(taskFinishListener)
        if (!isRunning) return
        val error = task.error
        if (error != null) errorFinish(error) else done()
    }
}
