package wind

import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import util.RandomUtils
import kotlin.math.abs

/**
 * A gusting wind value for an effect: it eases towards a target around speed, amplitude away at
 * most, and picks a new target after each interval (resistance seconds, give or take variance).
 * It updates every updatePeriod ms while playing; onChange fires when the value changes.
 */
class WindGenerator {
    class Interval(@JvmField val variance: Float, @JvmField val resistance: Float)

    val onChange = Signal<Any?>()
    private var speed = 0f
    private var amplitude = 0f
    private var interval = Interval(0f, 1f)
    private var value = 0f
    private var target = 0f
    private var msToNextTarget = 0f
    private var timer = IdleTimer(DEFAULT_UPDATE_MS)
    private val tickListener = EventListener<Event> { step() }

    init {
        timer.onTick.add(tickListener)
    }

    fun setUpdatePeriod(ms: Float) {
        timer.setDelay(ms.toLong().coerceAtLeast(1L))
    }

    fun setSpeed(value: Float) {
        speed = value
        pickTarget()
    }

    fun setAmplitude(value: Float) {
        amplitude = value
        pickTarget()
    }

    fun setInterval(value: Interval) {
        interval = value
    }

    fun getValue(): Float = value

    fun setPlay(play: Boolean) {
        if (play) timer.start() else timer.stop()
    }

    fun dispose() {
        timer.onTick.remove(tickListener)
        timer.dispose()
        onChange.removeAll()
    }

    private fun pickTarget() {
        target = speed + amplitude * RandomUtils.nextFloat(-1f, 1f)
        val seconds = interval.resistance + interval.variance * RandomUtils.nextFloat(-1f, 1f)
        msToNextTarget = seconds.coerceAtLeast(0.1f) * 1000f
    }

    private fun step() {
        val dt = timer.getDelay().toFloat()
        msToNextTarget -= dt
        if (msToNextTarget <= 0f) pickTarget()
        val next = value + (target - value) * EASE_PER_UPDATE
        if (abs(next - value) < MIN_CHANGE) return
        value = next
        onChange.dispatch(null)
    }

    companion object {
        private const val DEFAULT_UPDATE_MS = 16L
        private const val EASE_PER_UPDATE = 0.1f
        private const val MIN_CHANGE = 0.0001f
    }
}
