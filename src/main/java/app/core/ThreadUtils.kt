package app.core

import app.util.GeoUtils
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

    @JvmStatic
    fun flushWorker() = GeoUtils.flushWorker()

    @JvmStatic
    fun assertNotWorkerThread() = GeoUtils.assertNotWorkerThread()

    @JvmStatic
    fun sleep(ms: Long) {
        Thread.sleep(ms)
    }
}
