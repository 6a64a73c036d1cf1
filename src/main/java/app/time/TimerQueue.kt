/*
 * Runs DelayedTask objects at their due times, using a clock that excludes paused time and one
 * IdleTimer armed for the earliest task. The queue stays sorted by ms, and updateTimer keeps the
 * timer on only while running with tasks queued. Tasks fired by the timer run with false; removed
 * or cancelled ones run with true.
 */
package app.time

import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.event.Event
import kotlin.math.max

class TimerQueue() {
    private var timer = IdleTimer(1000)
    private var running = false
    /**
     * Set at construction because the queue starts paused, so time before the first
     * setRunning(true) is added to pausedDuration.
     */
    private var pausedAt: Long = -1
    private var pausedDuration = 0L
    private var queue = ArrayList<DelayedTask>()

    init {
        pausedAt = TimeUtils.currentTimeMillis()
    }

    private fun tick(e: Event) {
        // The timer is active only with a non-empty queue, and the head is always the earliest
        // task.
        val ev = this.queue.removeAt(0)
        ev.run(false)
        this.scheduleNext()
    }

    private fun scheduleNext() {
        if (timer.isRunning.not()) return
        timer.reset()

        if (running.not()) return
        if (this.queue.size == 0) return

        val event = this.queue[0]

        val now = TimeUtils.currentTimeMillis() - pausedDuration
        // For example, head.ms 10,000 and an adjusted now of 9,400 give a 600 ms delay; overdue
        // tasks get 0.
        val delay = event.ms - now
        timer.setDelay(max(0L, delay))
        timer.start()
    }

    private fun updateTimer() {
        val isActive = running && this.queue.size != 0
        if (timer.isRunning == isActive) return
        if (isActive) {
            timer.tickEvent.addFunction(::tick)
        } else {
            timer.tickEvent.removeFunction(::tick)
        }
        timer.setRunning(isActive)
        if (isActive) {
            scheduleNext()
        }
    }

    fun refresh() {
        if (timer.isRunning && this.queue.size != 0 && running) {
            scheduleNext()
        }
        this.updateTimer()
    }

    fun stop() {
        this.cancelAll()
        this.setRunning(false)
    }

    fun addEvent(event: DelayedTask): DelayedTask {
        val ms = TimeUtils.currentTimeMillis() - this.pausedDuration + event.delay
        event.ms = ms
        val length = this.queue.size
        var idx = 0
        // Inserts after every task with an equal or earlier ms, so tasks due at the same time run
        // in the order they were added.
        while (idx < length) {
            val event2 = this.queue[idx]
            if (ms < event2.ms) {
                break
            }
            idx++
        }
        this.queue.add(idx, event)
        this.updateTimer()
        // A new head is due earlier than the armed delay, so the timer is re-armed.
        if (idx == 0) {
            this.scheduleNext()
        }
        return event
    }

    fun removeEvent(event: DelayedTask) {
        val index = this.queue.indexOf(event)
        if (index == -1) {
            Logger.severe("TimerQueue.removeEvent(), event not found")
            return
        }
        this.queue.removeAt(index)
        event.run(true)
        this.updateTimer()
        if (index == 0) {
            this.scheduleNext()
        }
    }

    fun cancelAll() {
        val length: Int = this.queue.size
        for (i in 0..<length) {
            val event = this.queue[i]
            event.run(true)
        }
        this.queue = ArrayList<DelayedTask>()
        this.updateTimer()
    }

    fun setRunning(value: Boolean) {
        if (running == value) {
            return
        }
        running = value
        if (value.not()) {
            pausedAt = TimeUtils.currentTimeMillis()
        } else if (pausedAt != -1L) {
            pausedDuration += TimeUtils.currentTimeMillis() - pausedAt
        }
        updateTimer()
    }

}
