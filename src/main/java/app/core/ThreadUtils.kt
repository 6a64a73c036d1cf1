package app.core

import rs.lib.mp.thread.ThreadController

/**
 * The app's threads: the main (background) controller and the current thread's one.
 */
object ThreadUtils {
    @JvmStatic
    fun getBackgroundThread(): ThreadController = TimeUtils.getBackgroundThread()

    val backgroundThread: ThreadController
        @JvmName("backgroundThread")
        get() = getBackgroundThread()

    @JvmStatic
    fun getMainThread(): ThreadController = TimeUtils.getBackgroundThread()

    /**
     * The current thread's controller, else the main one.
     */
    @JvmStatic
    fun getThreadController(): ThreadController = TimeUtils.getWorkerThread() ?: getBackgroundThread()

    /**
     * Runs the deferred calls of the current thread's controller now.
     */
    @JvmStatic
    fun flushWorker() {
        TimeUtils.getWorkerThread()?.deferrer?.scheduleApply()
    }

    /**
     * Throws when the current thread has a controller of its own.
     */
    @JvmStatic
    fun assertNotWorkerThread() {
        check(TimeUtils.getWorkerThread() == null) { "Called on a worker thread" }
    }

    @JvmStatic
    fun sleep(ms: Long) {
        Thread.sleep(ms)
    }
}
