/*
 * Coalesces requests to run an Action2 on one controller's thread through that controller's
 * Deferrer. reschedule marks the task inactive and defers runner once; further reschedules do
 * nothing until runner runs and sets active back to true. runSync drops a pending run through
 * Deferrer.cancel, matched by the runner instance. runAsync, when a run is pending, cancels it and
 * calls function at once.
 */
package rs.lib.mp.thread

import app.core.Action2
import app.core.TimeUtils

class ThreadBoundTask @JvmOverloads constructor(
    private var function: Action2,
    private val name: String,
    controller: ThreadController? = null
) {
    /**
     * Falls back to the worker thread, then the background thread, when no controller is passed.
     */
    private val controller: ThreadController = controller ?: TimeUtils.getWorkerThread() ?: TimeUtils.getBackgroundThread()
    private val runner: () -> Unit = {
        active = true
        function.run()
    }
    private var active = true
    private var deferrer2: Deferrer = this.controller.deferrer

    fun runAsync() {
        controller.runNowOrLater {
            if (isActive()) return@runNowOrLater
            runSync()
            runner()
        }
    }

    fun runSync() {
        controller.runNowOrLater {
            if (isActive()) return@runNowOrLater
            active = true
            deferrer2.cancel(runner)
        }
    }

    fun dispose() {
    }

    fun reschedule() {
        controller.runNowOrLater {
            if (!isActive()) return@runNowOrLater
            active = false
            if (controller.isDisposed()) return@runNowOrLater
            deferrer2.defer(runner, name)
        }
    }

    fun isActive(): Boolean {
        return active
    }
}
