/*
 * Runs a callback again after growing delays, driven by an IdleTimer whose tick listener calls the
 * callback. scheduleNextRetry reads the delay for the current retryCount, increments the count and
 * restarts the timer. reset starts the delays over from the first one. setActive pauses or resumes
 * a pending retry, and stop removes the listener so later ticks no longer reach the callback.
 */
package app.core

import app.time.IdleTimer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener

class AutoRepeater(private val callback: () -> Unit) {

    private var retryCount: Int = 0
    private var active: Boolean = false
    private val timer: IdleTimer = IdleTimer(1000L, 1)
    private val listener =
        EventListener<rs.lib.mp.event.Event2> {
            Logger.info("AutoRepeater.onRetryTick(), name=" + name)
            invokeCallback()
        }
    @JvmField
    var name: String? = null

    companion object {
        /**
         * Delays in seconds, indexed by retry count: the first scheduled retry waits 1 s, the
         * seventh 1800 s.
         */
        private val RETRY_INTERVALS = intArrayOf(1, 5, 10, 60, 300, 900, 1800)
    }

    init {
        timer.event.add(listener)
    }

    private val intervals = RETRY_INTERVALS

    /**
     * A count at or past the table's size falls back to the last entry, e.g. count 9 gives 1800000
     * ms.
     */
    private fun getDelayMs(i: Int): Long {
        val last = intervals[intervals.size - 1] * 1000L
        if (i < intervals.size) {
            return intervals[retryCount] * 1000L
        }
        return last
    }

    private fun invokeCallback() {
        callback.invoke()
    }

    /**
     * Acts only while a retry is pending; taking back one count makes the next scheduleNextRetry
     * pick the same delay again.
     */
    fun undoRetry() {
        if (timer.isRunning()) {
            retryCount--
            timer.reset()
        }
    }

    fun stop() {
        timer.stop()
        timer.event.remove(listener)
    }

    fun getRetryCount(): Int = retryCount

    fun isRunning(): Boolean = timer.isRunning()

    fun reset() {
        retryCount = 0
        timer.reset()
    }

    /**
     * The delay is read before the increment, so afterwards retryCount equals the number of
     * retries scheduled so far.
     */
    fun scheduleNextRetry() {
        val ms = getDelayMs(retryCount)
        ++retryCount
        timer.reset()
        timer.setDelayMs(ms)
        Logger.info("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=$ms, name=$name")
        timer.start()
    }

    fun setActive(active: Boolean) {
        if (this.active == active) {
            return
        }
        this.active = active
        // With no retry scheduled, there is nothing to pause or resume, so only the flag changes.
        if (retryCount == 0) {
            return
        }
        if (!active) {
            timer.stop()
            return
        }
        // The table is read at the already incremented count, e.g. after one scheduled 1 s retry,
        // resuming waits 5 s.
        val ms = getDelayMs(retryCount)
        Logger.info("AutoRepeater.start(), intervalMs=$ms, name=$name")
        timer.reset()
        timer.setDelayMs(ms)
        timer.start()
    }
}
