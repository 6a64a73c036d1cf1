/*
 * Batches lambdas deferred on one controller's thread and runs them later in a single posted pass.
 * applyDeferred drains the queue in rounds, because lambdas may defer more work while they run.
 * cancel either removes a call that is still pending or flags one in the batch that is running
 * now.
 */
package rs.lib.mp.thread

import app.core.CrashReporter
import app.core.Logger

class Deferrer(private var threadController: ThreadController) {
    private var applying = false
    private var scheduled = false
    private var disposed = false

    private val applyRunnable: () -> Unit = {
        scheduled = false
        applyDeferred()
    }

    private var queue: MutableList<DeferredCall> = ArrayList()
    private var applyingQueue: MutableList<DeferredCall> = ArrayList()

    /**
     * Swaps in a fresh queue so that calls deferred during this round go into the next round, not
     * into the list being iterated. applyingQueue exposes this batch to cancel.
     */
    private fun runQueueStep() {
        // swap queues
        val current = queue
        queue = ArrayList()
        applyingQueue = current
        for (call in current) {
            if (call.isCancelled()) continue
            call.lambda()
        }
        applyingQueue = ArrayList()
    }

    private fun applyDeferred() {
        applying = true
        var i = 0
        while (true) {
            if (queue.size == 0) {
                break
            }
            // Stops after the 121st round; for example, a lambda that defers itself each time it
            // runs would otherwise loop forever.
            i++
            runQueueStep()
            if (i > 120) {
                break
            }
        }
        applying = false
        // Leftover calls are reported, then run in one extra round.
        if (queue.size != 0) {
            CrashReporter.recordException(IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + queue.size))
            runQueueStep()
            Logger.info("after fix, myQueue.length=" + queue.size)
        }
        if (i > 120) {
            CrashReporter.recordException(IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=$i"))
        } else if (i > 5) {
            CrashReporter.recordException(IllegalStateException("Deferrer.apply(), many steps, be careful, n=$i"))
        }
    }

    fun defer(runnable: () -> Unit, name: String) {
        threadController.checkThread()
        val call = DeferredCall(runnable, name)
        queue.add(call)
        // scheduled blocks a second post before the pass starts, and applying blocks one during
        // it, since the running loop picks up new calls.
        if (!scheduled && !applying) {
            scheduled = true
            threadController.postLambda(applyRunnable)
        }
    }

    /**
     * Applies the pending deferred queue on the owner thread.
     */
    fun scheduleApply() {
        threadController.runNowOrLater {
            applyRunnable()
        }
    }

    fun cancel(lambda: () -> Unit) {
        threadController.checkThread()
        if (disposed) return
        // Calls are matched by reference. A call in the running batch can't be removed while it is
        // being iterated, so it is flagged for runQueueStep to skip.
        for (call in applyingQueue) {
            if (lambda === call.lambda) {
                call.setCancelled(true)
                break
            }
        }
        val pending = queue
        var i = 0
        val n = pending.size
        while (i < n) {
            val call = pending.get(i)
            if (lambda === call.lambda) {
                pending.removeAt(i)
                break
            }
            i += 1
        }
    }

    fun disposeQueue() {
        disposed = true
        queue.clear()
    }

    fun post(lambda: () -> Unit) {
        threadController.postLambda(lambda)
    }

    companion object {}
}
