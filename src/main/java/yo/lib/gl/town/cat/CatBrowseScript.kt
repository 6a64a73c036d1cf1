/*
 * Drives a cat that walks between the left and right bounds and sits now and then. Starting the
 * script subscribes to control points and runs a ProfileWalkScript. doTick counts down timers that
 * vary the speed and request a slow-down to sit. While sitting, the cat may turn around, switch
 * pose or walk again. The script finishes once the cat passes the bound ahead of it.
 */
package yo.lib.gl.town.cat

import util.RandomUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import app.core.Directions
import app.core.FloatRange
import yo.lib.gl.town.creature.CreatureScript
import yo.lib.gl.town.creature.ProfileWalkScript
import kotlin.math.max
import kotlin.math.min

class CatBrowseScript(cat: Cat) : CreatureScript(cat) {
    private var walkScript: ProfileWalkScript? = null
    private var state = IDLE
    private var sitPending: Boolean = false
    /**
     * Each timer holds -1 while inactive.
     */
    private var sitRequestTimer = -1f
    private var sitTimer = -1f
    private var speedChangeTimer = -1f
    @JvmField
    var left = 0f
    @JvmField
    var right = 0f

    private val onControlPoint = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            var sign = creature.directionSign
            if (sign > 0 && creature.worldX > right || sign < 0 && creature.worldX < left) {
                exited()
            }
        }
    }

    private fun enterSit() {
        state = SIT
        creature.body.setAnimationName("default")
        creature.body.selectArmature(if (Math.random() < 0.5) CatBody.SITUP else CatBody.SITDOWN)
        sitTimer = SIT_TIME_RANGE.random()
    }

    private fun enterWalk() {
        state = WALK
        val walkScript = ProfileWalkScript(creature)
        this.walkScript = walkScript
        creature.targetSpeed = creature.preferredSpeed
        sitRequestTimer = SIT_REQUEST_TIME_RANGE.random()
        speedChangeTimer = SPEED_CHANGE_TIME_RANGE.random()
        runSubScript(walkScript)
    }

    private fun exited() {
        finish()
    }

    override fun doFinish() {
        // A sitting state survives finishing; only a walking state is reset to IDLE.
        if (state == WALK) {
            state = IDLE
        }
        creature.onControlPoint.remove(onControlPoint)
    }

    override fun doStart() {
        creature.onControlPoint.add(onControlPoint)
        enterWalk()
    }

    override fun doTick(dt: Long) {
        if (state == WALK) {
            if (sitRequestTimer != -1f) {
                sitRequestTimer -= dt
                if (sitRequestTimer < 0) {
                    sitRequestTimer = -1f
                    // Keep the current speed as preferred so the next walk resumes at it, then aim
                    // for a crawl before sitting.
                    sitPending = true
                    // to slow down first
                    creature.preferredSpeed = creature.speed
                    creature.targetSpeed = STOP_SPEED * creature.vectorScale
                }
            } else if (sitPending) {
                // A NaN target speed is treated as the sign that the slow-down has finished.
                if (creature.targetSpeed.isNaN()) {
                    sitPending = false
                    checkNotNull(walkScript).cancel()
                    enterSit()
                }

            }
            // Speed changes are held off while a sit is pending, so they cannot undo the
            // slow-down.
            if (!sitPending) {
                speedChangeTimer -= dt
                if (speedChangeTimer < 0) {
                    randomiseTargetSpeed()
                    speedChangeTimer = RandomUtils.randomInRange(SPEED_CHANGE_TIME_RANGE)
                }
            }
        } else if (state == SIT) {
            if (sitTimer != -1f) {
                sitTimer -= dt
                if (sitTimer < 0) {
                    sitTimer = -1f
                    // On expiry, the odds are 10% to turn and keep sitting, 0.9 × 0.2 = 18% to
                    // swap pose, and the remaining 72% to walk again.
                    if (Math.random() < 0.1f) {
                        // turn around
                        creature.direction = Directions.reverse(creature.direction)
                        sitTimer = SIT_TIME_RANGE.random()
                    } else if (Math.random() < 0.2f) {
                        // switch between the two sitting poses
                        val body = creature.body
                        val armatureName = if (body.getCurrentArmature()?.name == CatBody.SITDOWN) CatBody.SITUP else CatBody.SITDOWN
                        body.selectArmature(armatureName)
                        sitTimer = SIT_TIME_RANGE.random()
                    } else {
                        enterWalk()
                    }
                }
            }
        }
    }

    private fun randomiseTargetSpeed() {
        val range = Cat.SPEED_RANGE
        // The step is one eighth of the range: (0.12 - 0.02) / 8 = 0.0125, later scaled by
        // vectorScale.
        var delta = (range.max - range.min) / 8
        var s = creature.vectorScale * Cat.REGULAR_SPEED
        // A fair coin compared with the below-regular test makes each sign equally likely,
        // whichever side of regular speed the cat is on.
        var speedDeltaDirection = creature.speed - s < 0 == Math.random() < 0.5
        delta *= (if (speedDeltaDirection) -1 else 1).toFloat() * creature.vectorScale
        var newSpeed = creature.speed + delta
        var minSpeed = range.min * creature.vectorScale
        var maxSpeed = range.max * creature.vectorScale
        // Example: vectorScale 0.5 and speed 0.03 give a step of ±0.00625, so the result is
        // 0.02375 or 0.03625, both inside the 0.01 to 0.06 clamp.
        newSpeed = min(maxSpeed, max(minSpeed, newSpeed))
        creature.targetSpeed = newSpeed
    }

    fun tapped() {
        if (state == SIT) {
            enterWalk()
        }
        // Speed, target and preferred speed are all set together, so the cat jumps to full speed
        // without easing; vectorScale 0.5 gives 0.06.
        var speed = Cat.SPEED_RANGE.max * creature.vectorScale
        creature.preferredSpeed = speed
        creature.targetSpeed = speed
        creature.speed = speed
    }

    companion object {
        private const val IDLE = 0
        private const val WALK = 1
        private const val SIT = 2
        private val SIT_REQUEST_TIME_RANGE = FloatRange(1000f, 60000f)
        private val SIT_TIME_RANGE = FloatRange(500f, 15000f)
        private val SPEED_CHANGE_TIME_RANGE = FloatRange(1000f, 15000f)
        private const val STOP_SPEED = 0.02f
    }
}
