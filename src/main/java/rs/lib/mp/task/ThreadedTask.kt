package rs.lib.mp.task

import rs.lib.mp.event.Event2
import rs.lib.mp.thread.ThreadController

/**
 * Builds a task on another thread and runs it there, unless it runs already; finishes on its own
 * thread the way that task finished. Cancelling cancels that task on its thread.
 */
open class ThreadedTask(private val targetThread: ThreadController, private val builder: TaskBuilder) : Task2() {
    @Volatile
    private var task: Task2? = null

    /**
     * The task built on the other thread, null until it is built.
     */
    val target: Task2?
        get() = task

    override fun doStart() {
        val ownThread = threadController
        targetThread.post {
            val t = builder.build()
            task = t
            val onFinish = {
                val error = t.error
                ownThread.post {
                    if (isRunning) {
                        if (error != null) errorFinish(error) else done()
                    }
                }
            }
            if (t.isFinished && !t.isRunning) {
                onFinish()
            } else {
                t.onFinishSignal.add { _: Event2 -> onFinish() }
                if (!t.isRunning) t.start()
            }
        }
    }

    override fun doCancel() {
        targetThread.post {
            val t = task
            if (t != null && t.isRunning && t.isCancellable) t.cancel()
        }
    }
}

/**
 * A task running on another thread, seen from this one.
 */
typealias TaskWrapper = ThreadedTask
