package physics

import app.time.IdleTimer
import app.time.Ticker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.cos
import kotlin.math.sin

typealias SwayingStick = Stick

/**
 * A display object hanging from its pivot like a pendulum: a sideways force (the wind's, see
 * [WindForce]) pushes it away from hanging straight down, gravity pulls it back, and damping
 * calms the swing. Each frame the target's rotation (radians) takes the stick's angle.
 */
class Stick(private var target: DisplayObject?) {
    private var mass = 1f
    private var length = 1f
    private var damping = 1f
    private var force = 0f
    private var angle = 0f
    private var angularSpeed = 0f
    private var speed = 1f
    private val timer = IdleTimer(Ticker.FRAME_MS)

    private val onTick = EventListener<Event> { step(speed * Ticker.FRAME_MS / 1000f) }

    init {
        timer.onTick.add(onTick)
        timer.start()
    }

    fun setMass(value: Float) {
        mass = value
    }

    fun setLength(value: Float) {
        length = value
    }

    /**
     * The share of the swing kept from one frame to the next, e.g. 0.98.
     */
    fun setDamping(value: Float) {
        damping = value
    }

    /**
     * How fast the swing runs, 1 at real time.
     */
    fun setSpeed(value: Float) {
        speed = value
    }

    /**
     * A paused stick keeps its angle.
     */
    fun setPlay(value: Boolean) {
        timer.setRunning(value)
    }

    fun setForce(value: Float) {
        force = value
    }

    fun setTarget(value: DisplayObject?) {
        target = value
    }

    fun getAngle(): Float = angle

    private fun step(seconds: Float) {
        val acceleration = (force / mass * cos(angle) - GRAVITY * sin(angle)) / length
        angularSpeed = (angularSpeed + acceleration * seconds) * damping
        angle += angularSpeed * seconds
        target?.rotation = angle
    }

    fun dispose() {
        timer.onTick.remove(onTick)
        timer.dispose()
        target = null
    }

    companion object {
        private const val GRAVITY = 9.8f
    }
}
