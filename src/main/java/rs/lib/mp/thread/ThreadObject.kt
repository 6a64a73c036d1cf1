package rs.lib.mp.thread

import app.core.TimeUtils

/**
 * A model object bound to the thread that creates it. Until it is sealed only that thread may
 * touch it; once sealed it is read-only and any thread may read it.
 */
open class ThreadObject {
    val threadController: ThreadController = TimeUtils.getWorkerThread() ?: TimeUtils.getBackgroundThread()

    /**
     * The creating thread when it has no controller of its own (a coroutine task's worker that
     * builds the object, as a manifest's disk load does, before handing it on).
     */
    private val creatorThread: Thread? = if (TimeUtils.getWorkerThread() == null) Thread.currentThread() else null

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
        if (creatorThread === Thread.currentThread()) return
        threadController.checkThread()
    }

    /**
     * Throws when the object is sealed, so a sealed object is never changed.
     */
    fun assertSeal() {
        check(!isSealed) { "Object is sealed" }
    }
}
