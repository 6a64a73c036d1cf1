/*
 * Implements the controller on an Android Handler, so every posted lambda runs on the handler's
 * looper thread. postLambda and postDelayed remember the Runnable that wraps each lambda in
 * pendingCallbacks, keyed by the lambda itself. cancel can then remove that Runnable from the
 * handler when it is given the same lambda instance.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import app.core.Action2
import app.core.Logger
import rs.lib.mp.event.Signal
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadController(private val handler: Handler) : BaseThreadController() {
    override val deferrer: Deferrer = Deferrer(this)

    override fun dispose() {
        ThreadControllers.unregister(handler.looper.thread)
    }

    override fun runNowOrLater(lambda: () -> Unit) {
        if (isOwnerThread()) {
            lambda()
        } else {
            postLambda(lambda)
        }
    }

    override fun postDelayed(lambda: () -> Unit, delay: Long) {
        // Posting the same lambda again with a delay replaces its earlier pending run instead of
        // adding a second one.
        val runnable = pendingCallbacks[lambda]
        if (runnable != null) {
            Logger.info("same lambda, removed current runnable")
            handler.removeCallbacks(runnable)
        }
        val task = Runnable {
            pendingCallbacks.remove(lambda)
            lambda()
        }
        pendingCallbacks[lambda] = task
        handler.postDelayed(task, delay)
    }

    private val pendingCallbacks = ConcurrentHashMap<() -> Unit, Runnable>()

    override fun postLambda(lambda: () -> Unit) {
        val runnable = Runnable {
            lambda()
            pendingCallbacks.remove(lambda)
        }
        pendingCallbacks[lambda] = runnable
        handler.post(runnable)
    }

    override fun postRunnable(runnable: Action2) {
        // Runnables posted here are not tracked, so cancel cannot remove them.
        val task = Runnable { runnable.run() }
        handler.post(task)
    }

    override fun cancel(lambda: () -> Unit) {
        val runnable = pendingCallbacks.remove(lambda) ?: return
        handler.removeCallbacks(runnable)
    }

    override fun cleanup() {}

    override val events: Signal<Any>?
        get() = null
}
