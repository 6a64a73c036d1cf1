package app.time

import app.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The landscape's frame clock: ticks every 16 ms on the thread that creates it, with the time of
 * the tick and the milliseconds since the previous one. A frozen clock does not tick.
 */
class Ticker {
    /**
     * The time of the last tick, in ms.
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

    init {
        timer.onTick.add(EventListener<Event> { tick() })
        timer.start()
    }

    private fun tick() {
        val now = TimeUtils.currentTimeMillis()
        delta = if (time == 0L) 0L else now - time
        deltaMs = delta
        time = now
        onTick.dispatch(Event2("tick"))
    }

    fun setFrozen(value: Boolean) {
        if (frozen == value) return
        frozen = value
        if (frozen) {
            timer.stop()
        } else {
            time = 0L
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
