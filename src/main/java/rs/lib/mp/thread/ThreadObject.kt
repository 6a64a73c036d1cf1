package rs.lib.mp.thread

import app.core.TimeUtils

/**
 * A model object bound to the thread that creates it. Until it is sealed only that thread may
 * touch it; once sealed it is read-only and any thread may read it.
 */
open class ThreadObject {
    val threadController: ThreadController = TimeUtils.getWorkerThread() ?: TimeUtils.getBackgroundThread()

    var isSealed = false
        private set

    fun seal() {
        doSeal()
        isSealed = true
    }

    /**
     * Seals the objects this one holds.
     */
    protected open fun doSeal() {
    }

    fun assertThread() {
        if (isSealed) return
        threadController.checkThread()
    }

    /**
     * Throws when the object is sealed, so a sealed object is never changed.
     */
    fun assertSeal() {
        check(!isSealed) { "Object is sealed" }
    }
}
