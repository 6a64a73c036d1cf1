/*
 * Simulates a damped spring that swings an angle in degrees toward offset and writes it to the
 * display's rotation in radians. An IdleTimer ticks every 40 ms, scaled by BuildConfig.timeScale,
 * and each tick runs one Verlet-style step. The timer runs only while the stick is enabled and
 * moving. Setting offset, stiffness or damping wakes the simulation, and it stops itself once the
 * motion settles.
 */
package app.stick

import app.core.BuildConfig
import app.core.Logger
import app.time.IdleTimer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

class VerticalStick(
    display: DisplayObject? = null
) {
    /**
     * Holds the previous step's angle, not a rate; the motion of a step is angle minus this value.
     */
    private var velocity = 0f
    private var disposed = false
    var name: String? = null
    var display = display
        set(value) {
            field = value
            applyAngle()
        }

    private val changed = Signal<Any?>()
    /**
     * Clamps only the upper end; the lower clamp is fixed at -90.
     */
    var limit = 90f
    private val timeStep = 4f / 100f
    private val ticker = IdleTimer((max(0f, timeStep * 1000f) * BuildConfig.timeScale).toLong())
    var offset = 0f
        set(value) {
            if (field == value) return
            field = value
            moving = true
            updateTimer()
        }
    var stiffness= 1f
        set(value) {
            if (field == value) return
            field = value
            moving = true
            updateTimer()
        }
    /**
     * There is no equality check, so any assignment restarts the simulation.
     */
    var damping= 0.8f
        set(value) {
            field = value
            moving = true
            updateTimer()
        }

    private var angle = 0f
        set(value) {
            if (field == value) return
            field = value
            changed.dispatch(null)
        }
    private var moving = false
    private val tickListener = object: EventListener<Event2> {
        override fun onEvent(e: Event2) {
            if (disposed) {
                Logger.severe("VerticalStick.tick(), the object is already disposed")
                return
            }
            simulateStep()
            applyAngle()
        }

    }

    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            updateTimer()
        }

    private fun updateTimer() {
        val expectedActive = enabled && moving
        val active = ticker.isRunning()
        if (active == expectedActive) return
        if (expectedActive) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    init {
        ticker.onTick.addListener(tickListener)
        updateTimer()
    }

    private fun computeForce(): Float {
        // The spring settles at offset divided by stiffness: offset 10 and stiffness 1 settle at
        // 10 degrees.
        val hookForce = -angle * stiffness
        return offset + hookForce
    }

    private fun applyRotation(angleDegrees: Float) {
        val d = display ?: return
        d.rotation = (angleDegrees * PI / 180).toFloat()
    }

    private fun applyAngle() {
        applyRotation(angle)
    }


    private fun simulateStep() {
        val force = computeForce()
        val previousAngle = angle
        val previousVelocity = previousAngle - velocity
        val acceleration = force * timeStep * timeStep
        // Starting at rest at 0 with force 10, acceleration is 10 × 0.04² = 0.016, so the next
        // angle is 0.016.
        var nextAngle = previousVelocity * damping + acceleration + previousAngle
        var limitHit = false
        velocity = previousAngle
        if (nextAngle > limit) {
            nextAngle = limit
            // Stores a previous angle mirrored beyond the limit so that the next step moves back:
            // limit 90 and previous 85 store 95, which gives -5 of motion.
            velocity = limit - previousAngle + limit
            limitHit = true
        }
        else if (nextAngle < -90f) {
            nextAngle = -90f
            velocity = -90f - previousAngle + -90f
            limitHit = true
        }
        angle = nextAngle
        // Stops when motion and acceleration are both tiny, or when slow motion has hit a clamp.
        if (abs(previousVelocity) + abs(acceleration) < 0.01f || abs(previousVelocity) < 0.01f && limitHit) {
            moving = false
            updateTimer()
        }
    }

    fun dispose() {
        ticker.onTick.removeListener(tickListener)
        ticker.stop()
        disposed = true
    }

    fun reset() {
        angle = 0f
        // Zeroing the stored previous angle as well removes any leftover motion; the timer is not
        // restarted.
        velocity = angle
        applyAngle()
    }

    companion object {
    }
}
