/*
 * Walks a creature sideways with the "walk" animation of its "Profile" armature, moving worldX by
 * vx times delta on each tick and easing speed toward targetSpeed. When targetX is set, the walk
 * ends once the creature passes it. That check runs either on every tick (checkTargetOnTick) or on
 * each animation loop completion, and the creature is then snapped onto targetX. doStart must run
 * before doFinish, because it sets the lateinit armature and adds the loop listener that doFinish
 * removes.
 */
package yo.lib.gl.town.creature

import dragonBones.Armature

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

open class ProfileWalkScript(man: Creature) : CreatureScript(man) {
    var checkTargetOnTick = false
    private lateinit var armature: Armature
    var targetX = Float.NaN
    /**
     * On each animation loop it calls controlPoint, then checks the target only if the script is
     * still running and per-tick checking is off.
     */
    private val onLoopComplete = EventListener { e: Event ->
        creature.controlPoint()
        if (!isRunning) return@EventListener

        onStep()
    }

    private fun checkTargetX() {
        if (targetX.isNaN()) return
        // direction 1 is moving left, otherwise moving right
        if (creature.direction == 1) {
            // A creature that has gone past the target in its direction of travel is snapped back
            // and finished. For example, moving left at worldX 99 with a target of 100 sets worldX
            // to 100.
            if (creature.worldX < targetX) {
                creature.worldX = targetX
                finish()
            }
        } else {
            if (creature.worldX > targetX) {
                creature.worldX = targetX
                finish()
            }
        }
    }

    private fun onStep() {
        if (checkTargetOnTick) return
        checkTargetX()
    }

    private fun resume() {
        updateDirection()
    }

    private fun updateDirection() {
        if (!targetX.isNaN()) {
            // Equal positions choose direction 1.
            creature.direction = if (targetX > creature.worldX) 2 else 1
            creature.updateXSpeed()
        }
    }

    override fun doFinish() {
        armature.removeEventListener("loopComplete", onLoopComplete)

        // A cancelled script leaves the body's play state unchanged, so only a normal finish stops
        // the animation.
        if (isCancelled) return

        creature.body.isPlay = false
    }

    override fun doPlay(value: Boolean) {
        if (creature.isDisposed) return
        creature.body.isPlay = value
        if (value) {
            resume()
        }
    }

    override fun doStart() {
        creature.body.setAnimationName("walk")
        armature = checkNotNull(creature.body.selectArmature("Profile"))
        updateDirection()
        creature.body.startAnimation()
        creature.body.isPlay = isPlay
        armature.addEventListener("loopComplete", onLoopComplete)
    }

    override fun doTick(delta: Long) {
        // A pressed creature with toHoldOnPress set keeps its position and speed for this tick.
        if (creature.toHoldOnPress && creature.isPressed()) return

        // Position moves with the vx from before this tick's speed change.
        creature.worldX += creature.vx * delta
        if (!creature.targetSpeed.isNaN()) {
            // d is a signed step toward targetSpeed, and a positive product means the step stops
            // short of the target. With speed 1, target 2, acceleration 0.01 and delta 50, d is
            // 0.5 and speed becomes 1.5. On the next tick the product is 0, so speed is set to 2
            // and targetSpeed is cleared.
            val d = ((if (creature.speed < creature.targetSpeed) creature.acceleration else -creature.acceleration) * delta)
            if ((creature.targetSpeed - (creature.speed + d)) * d > 0) {
                creature.speed += d
            } else {
                creature.speed = creature.targetSpeed
                creature.targetSpeed = Float.NaN
            }
            creature.updateXSpeed()
        }
        if (checkTargetOnTick) {
            checkTargetX()
        }
    }

}
