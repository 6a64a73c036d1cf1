package app.time

import app.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The landscape's frame clock: ticks every 16 ms on the thread that creates it, with the
 * milliseconds since the previous tick. A frozen clock does not tick.
 */
class Ticker {
    /**
     * The milliseconds since the previous tick, as the scripts and controllers that step by the
     * ticker read it; the same value as delta.
     */
    @JvmField
    var time = 0L

    /**
     * Milliseconds since the previous tick; 0 on the first tick after a start.
     */
    @JvmField
    var delta = 0L

    @JvmField
    var deltaMs = 0L

    @JvmField
    val onTick = Signal<Event2>()

    val tickSignal: Signal<Event2>
        get() = onTick

    val currentSecond: Float
        get() = time / 1000f

    private val timer = IdleTimer(FRAME_MS)

    private var frozen = false

    private var lastTickMs = 0L

    init {
        timer.onTick.add(EventListener<Event> { tick() })
        timer.start()
    }

    private fun tick() {
        val now = TimeUtils.currentTimeMillis()
        delta = if (lastTickMs == 0L) 0L else now - lastTickMs
        deltaMs = delta
        time = delta
        lastTickMs = now
        onTick.dispatch(Event2("tick"))
    }

    fun setFrozen(value: Boolean) {
        if (frozen == value) return
        frozen = value
        if (frozen) {
            timer.stop()
        } else {
            lastTickMs = 0L
            timer.start()
        }
    }

    fun dispose() {
        timer.dispose()
        onTick.removeAll()
    }

    companion object {
        const val FRAME_MS = 16L
    }
}
