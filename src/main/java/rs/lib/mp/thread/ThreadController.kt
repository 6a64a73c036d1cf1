package rs.lib.mp.thread

import app.core.Action2
import app.time.Calendar2
import rs.lib.mp.event.Signal
import java.util.concurrent.CountDownLatch

/**
 * Runs work on one thread: checks that callers are on it, posts lambdas to it and defers calls
 * to the end of its current pass.
 */
interface ThreadController {
    val deferrer: Deferrer
    val events: Signal<Any>?
    val gmtCalendar: Calendar2
    val localCalendar: Calendar2

    /**
     * Throws when called from another thread than the controller's.
     */
    fun checkThread()

    fun assertThread() {
        checkThread()
    }

    fun threadCheck() {
        checkThread()
    }

    fun isOwnerThread(): Boolean
    fun isDisposed(): Boolean
    fun markDisposed(flag: Boolean)
    fun dispose()

    /**
     * Runs the lambda at once on the controller's thread, else posts it there.
     */
    fun runNowOrLater(lambda: () -> Unit)

    /**
     * Each controller runs on a looper that is already running, so there is nothing to start.
     */
    fun ensureStarted() {
    }

    fun execute(lambda: () -> Unit) {
        runNowOrLater(lambda)
    }

    fun runOnThread(lambda: () -> Unit) {
        runNowOrLater(lambda)
    }

    fun postLambda(lambda: () -> Unit)

    /**
     * Runs the lambda on the controller's thread and waits until it has run (at once on that
     * thread). The wait ends also when the lambda throws there.
     */
    fun runAndWait(lambda: () -> Unit) {
        if (isOwnerThread()) return lambda()
        val done = CountDownLatch(1)
        postLambda {
            try {
                lambda()
            } finally {
                done.countDown()
            }
        }
        done.await()
    }

    /**
     * Runs the deferred calls now.
     */
    fun flush() {
        deferrer.scheduleApply()
    }

    fun post(lambda: () -> Unit) {
        postLambda(lambda)
    }

    fun postDelayed(lambda: () -> Unit, delay: Long)
    fun postRunnable(runnable: Action2)

    fun postAction(action: Action2) {
        postRunnable(action)
    }

    fun cancel(lambda: () -> Unit)
    fun cleanup()
}
