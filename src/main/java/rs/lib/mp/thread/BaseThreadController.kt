/*
 * Binds a controller to the thread that created it and enforces that binding. checkThread logs
 * both threads and throws when the caller is not the owner. Once markDisposed has run,
 * isOwnerThread returns true on any thread, so thread checks stop failing after disposal. Both
 * calendars are created on first access.
 */
package rs.lib.mp.thread

import app.core.CrashReporter
import app.core.TimeUtils.newGmtCalendar
import app.core.TimeUtils.newLocalCalendar
import app.time.Calendar2

abstract class BaseThreadController : ThreadController {
    /**
     * Thread on which this controller was created.
     */
    val ownerThread: Thread = Thread.currentThread()

    private var disposed = false

    override val gmtCalendar: Calendar2 by lazy { newGmtCalendar() }

    override val localCalendar: Calendar2 by lazy { newLocalCalendar() }

    override fun checkThread() {
        if (!isOwnerThread()) {
            CrashReporter.ErrorReporter.log("thread", ownerThread.toString())
            CrashReporter.ErrorReporter.log("currentThread", Thread.currentThread().toString())
            throw IllegalThreadStateException("Unexpected thread")
        }
    }

    // The flag is ignored, the controller is always marked as disposed.
    @Synchronized
    override fun markDisposed(flag: Boolean) {
        disposed = true
    }

    override fun isOwnerThread(): Boolean {
        return isDisposed() || ownerThread == Thread.currentThread()
    }

    @Synchronized
    override fun isDisposed(): Boolean {
        return disposed
    }
}
