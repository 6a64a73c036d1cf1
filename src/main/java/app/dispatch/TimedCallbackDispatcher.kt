/*
 * Keeps a queue of delayed lambdas, sorted by due time, for one owner thread. It runs the due
 * lambdas whenever processCallbacks is called on that thread. postDelayed inserts each lambda by
 * due time, cancel removes it by equality, and processCallbacks drains the due entries from the
 * head and then dispatches the events signal once. Subclasses handle posting straight to the
 * thread's own queue.
 */
package app.dispatch

import app.core.Logger
import app.core.Action2
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.BaseThreadController
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllers

abstract class TimedCallbackDispatcher() : BaseThreadController() {
    /**
     * Parallel to callbackTimes: entry i of each list belongs to the same post, so every insert
     * and remove changes both lists at the same index.
     */
    private var callbacks = ArrayList<()->Unit>()
    private var callbackTimes = ArrayList<Long>()
    private val changeEvent = Signal<Any>()
    override val deferrer = Deferrer(this)

    init {
        ThreadControllers.register(this, ownerThread)
    }

    override fun postDelayed(lambda: ()->Unit, delay: Long) {
        if (this.isDisposed()) return
        if (Thread.currentThread() != ownerThread && !this.isDisposed()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }
        val time = System.currentTimeMillis() + delay
        // keep the queue ordered by due time
        var index = -1
        var k = 0
        val l = callbackTimes.size
        // Inserts before the first strictly later time, so lambdas with equal due times run in
        // post order; with times [100, 200, 200], a new 200 goes to index 3 and a new 150 goes to
        // index 1.
        while (k < l) {
            if (time < callbackTimes[k]) {
                index = k
                break
            }
            k++
        }
        if (index == -1) {
            index = callbackTimes.size
        }
        callbacks.add(index, lambda)
        callbackTimes.add(index, time)
    }

    override val events: Signal<Any>
        get() = changeEvent

    /**
     * Posts to the owner thread's own queue.
     */
    abstract override fun postLambda(lambda: () -> Unit)

    abstract override fun postRunnable(runnable: Action2)

    override fun cleanup() {}

    override fun dispose() {
        markDisposed(true)
        deferrer.disposeQueue()
        callbackTimes.clear()
        callbacks.clear()
        ThreadControllers.unregister(ownerThread)
    }

    override fun cancel(lambda: ()->Unit) {
        if (Thread.currentThread() != ownerThread && !this.isDisposed()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }
        var i = 0
        // Removes every queued copy of the lambda, stopping after 1000 removals.
        while (i < 1000) {
            val index = callbacks.indexOf(lambda)
            if (index == -1) return
            callbacks.removeAt(index)
            callbackTimes.removeAt(index)
            i++
        }
        if (i == 1000) {
            Logger.severe("removeCallbacks(), seems like an infinite loop")
        }
    }

    override fun runNowOrLater(lambda: ()->Unit) {
        // After dispose, the lambda runs at once on whichever thread calls this.
        if (this.isDisposed()) {
            lambda.invoke()
            return
        }
        if (this.isOwnerThread()) {
            lambda.invoke()
        } else {
            this.postLambda(lambda)
        }
    }

    fun processCallbacks() {
        if (Thread.currentThread() != ownerThread) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }
        // Because the list is sorted, the first entry that is not yet due ends the loop; each
        // entry is removed before it runs, so a callback that posts or cancels sees a queue that
        // no longer holds it.
        while (callbackTimes.size != 0) {
            if (callbackTimes[0] > System.currentTimeMillis()) break
            callbackTimes.removeAt(0)
            val c = callbacks.removeAt(0)
            c.invoke()
        }
        events.dispatch(null)
    }
}
