package rs.lib.mp.task

import rs.lib.mp.event.Event2
import rs.lib.mp.thread.ThreadController

/**
 * Builds a task on another thread and runs it there; finishes on its own thread the way that
 * task finished. Cancelling cancels that task on its thread.
 */
class ThreadedTask(private val targetThread: ThreadController, private val builder: TaskBuilder) : Task2() {
    @Volatile
    private var task: Task2? = null

    override fun doStart() {
        val ownThread = threadController
        targetThread.post {
            val t = builder.build()
            task = t
            t.onFinishSignal.add { _: Event2 ->
                val error = t.error
                ownThread.post {
                    if (isRunning) {
                        if (error != null) errorFinish(error) else done()
                    }
                }
            }
            t.start()
        }
    }

    override fun doCancel() {
        targetThread.post {
            val t = task
            if (t != null && t.isRunning && t.isCancellable) t.cancel()
        }
    }
}
