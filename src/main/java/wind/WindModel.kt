/*
 * Holds a landscape context's wind speed and, while the landscape plays, swings it with a sine
 * gust. The context's delta events re-read the base speed, and ticker ticks advance the gust
 * clock. setContext attaches the model and isPlay switches the tick subscription on or off. Both
 * paths end in update, which stores the speed and fires onChange only when it moved by at least
 * MIN_CHANGE.
 */
package wind

import app.observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * A landscape's wind: the context's wind speed in m/s, signed by its direction (see
 * LandscapeContext.getWindSpeed), which gusts by up to GUST_SHARE while the landscape plays.
 * onChange fires when the speed changes.
 */
class WindModel {
    val onChange = Signal<Any?>()
    private var context: LandscapeContext? = null
    private var baseSpeed = 0f
    private var speed = 0f
    private var gustTimeMs = 0f
    private var ticking = false
    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateBaseSpeed()
        }
    }
    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            val context = context ?: return
            gustTimeMs += context.ticker.deltaMs
            update()
        }
    }

    /**
     * Setting the same value returns early, so the tick listener is never added twice; turning
     * play off runs update with no gust, so speed falls back to the base speed.
     */
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            updateTicking()
            update()
        }

    /**
     * A null context detaches the model from its landscape.
     */
    fun setContext(context: LandscapeContext?) {
        // The previous context's listeners are removed first; a null context then leaves the model
        // with no context and its last speed.
        detach()
        if (context == null) return
        this.context = context
        context.deltaEvents.add(contextListener)
        updateBaseSpeed()
        updateTicking()
    }

    fun getSpeed(): Float = speed

    fun dispose() {
        detach()
        onChange.removeAll()
    }

    private fun detach() {
        val context = context ?: return
        // ticking records whether tickListener sits on this context's ticker; it is cleared here
        // so the next context's updateTicking adds the listener again.
        if (ticking) {
            context.ticker.onTick.remove(tickListener)
            ticking = false
        }
        context.deltaEvents.remove(contextListener)
        this.context = null
    }

    private fun updateTicking() {
        val context = context ?: return
        val tick = isPlay
        if (tick == ticking) return
        ticking = tick
        if (tick) {
            context.ticker.onTick.add(tickListener)
        } else {
            context.ticker.onTick.remove(tickListener)
        }
    }

    private fun updateBaseSpeed() {
        baseSpeed = context?.getWindSpeed() ?: 0f
        update()
    }

    private fun update() {
        // One full swing takes GUST_PERIOD_MS. For example, at gustTimeMs 1750 the sine is 1, so a
        // base of 5 m/s gives 6; at 5250 it gives 4. The factor stays between 0.8 and 1.2, so the
        // direction's sign is kept.
        val gust = if (isPlay) sin(gustTimeMs / GUST_PERIOD_MS * 2 * PI).toFloat() * GUST_SHARE else 0f
        val value = baseSpeed * (1f + gust)
        if (abs(value - speed) < MIN_CHANGE) return
        speed = value
        onChange.dispatch(null)
    }

    companion object {
        private const val GUST_SHARE = 0.2f
        private const val GUST_PERIOD_MS = 7000f
        private const val MIN_CHANGE = 0.01f
    }
}
