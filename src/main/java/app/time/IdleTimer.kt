package app.time

import app.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * Ticks every delay milliseconds on the thread that creates it, while it runs. With a repeat
 * count above 0 it stops by itself after that many ticks; 0 repeats until stopped.
 */
class IdleTimer @JvmOverloads constructor(private var delay: Long = 1000L, private var repeatCount: Int = 0) {
    @JvmField
    val onTick = Signal<Event>()

    private val threadController: ThreadController = TimeUtils.getWorkerThread() ?: TimeUtils.getBackgroundThread()

    /**
     * Ticks since the last start.
     */
    private var tickCount = 0

    /**
     * Clock time of the last start.
     */
    private var startMs = 0L

    /**
     * Clock time of the last tick, and of the tick before it (or of the start).
     */
    private var lastTickMs = 0L
    private var previousTickMs = 0L

    var isRunning = false
        @JvmName("running")
        get
        private set

    fun isRunning(): Boolean = isRunning

    private val tickLambda: () -> Unit = { onTimeout() }

    val tickEvent: Signal<Event>
        get() = onTick

    val event: Signal<Event>
        get() = onTick

    val signal: Signal<Event>
        get() = onTick

    val timerSignal: Signal<Event>
        get() = onTick

    val timerEvent: Signal<Event>
        get() = onTick

    val tickSignal: Signal<Event>
        get() = onTick

    val tick: Signal<Event>
        get() = onTick

    private fun onTimeout() {
        if (!isRunning) return
        tickCount++
        previousTickMs = lastTickMs
        lastTickMs = Clock.currentTimeMillis()
        if (repeatCount > 0 && tickCount >= repeatCount) {
            isRunning = false
        } else {
            threadController.postDelayed(tickLambda, delay)
        }
        onTick.dispatch(Event("tick"))
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        tickCount = 0
        startMs = Clock.currentTimeMillis()
        lastTickMs = startMs
        threadController.postDelayed(tickLambda, delay)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        threadController.cancel(tickLambda)
    }

    fun cancel() = stop()

    /**
     * Stops the countdown; a following start counts the whole delay again.
     */
    fun reset() {
        stop()
        tickCount = 0
    }

    fun setRunning(running: Boolean) {
        if (running) start() else stop()
    }

    fun setActive(active: Boolean) = setRunning(active)

    /**
     * Whether the timer has ticked since it was started.
     */
    fun isElapsed(): Boolean = tickCount > 0

    fun getTickCount(): Int = tickCount

    fun getDelay(): Long = delay

    /**
     * Milliseconds since the last start.
     */
    fun getTimeMs(): Long = Clock.currentTimeMillis() - startMs

    /**
     * Milliseconds from the tick before the last one (or the start) to the last tick.
     */
    fun elapsed(): Long = lastTickMs - previousTickMs

    /**
     * A running timer counts the new delay from now.
     */
    fun setDelay(delay: Long) {
        this.delay = delay
        if (!isRunning) return
        threadController.cancel(tickLambda)
        threadController.postDelayed(tickLambda, delay)
    }

    fun setDelayMs(delay: Long) = setDelay(delay)

    fun setPeriod(delay: Long) = setDelay(delay)

    fun setDuration(delay: Long) = setDelay(delay)

    fun setRepeatCount(count: Int) {
        repeatCount = count
    }

    fun dispose() {
        stop()
        onTick.removeAll()
    }
}
