/*
 * Lowers a creature to a target world height while swinging it like a parachute. Start records the
 * current rotation, installs an identity custom transform, stops on the default animation and
 * opens the parachute. Each tick advances a swing phase, rebuilds the transform and moves worldY
 * toward the target at 160 × vectorScale units per second. When horizontal drag is allowed it also
 * drifts with the wind, and it finishes once the target is reached or passed. Finish closes the
 * parachute, removes the custom transform and restores the rotation.
 */
package yo.lib.gl.town.creature

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.MatrixUtils

class CreatureParachuteScript(creature: Creature, private val targetWorldY: Float) : CreatureScript(creature) {
    var rotation = 0f
    var oldRotation = Float.NaN
    var phase = 0f

    private fun updateCustomTransform() {
        // The vertical distance between the parachute pivot and the creature's pivot wraps the
        // rotation in opposite translations.
        val pivotOffset = (creature.parachutePivotPoint.y - creature.pivotY).toDouble()

        val m = checkNotNull(creature.getCustomTransform())
        val mc = MatrixUtils
        mc.setIdentity2d(m)
        mc.scale(m, creature.getScaleX(), creature.getScaleY())
        mc.translate(m, 0f, - pivotOffset.toFloat())
        mc.rotate(m, sin(rotation), cos(rotation))
        mc.translate(m, 0f, pivotOffset.toFloat())
        mc.translate(m, creature.screenX, creature.screenY)
        creature.customTransformUpdated()
    }

    override fun doFinish() {
        creature.isParachuteOpen = false
        creature.setCustomTransform(null)
        creature.setRotation(oldRotation)
    }


    override fun doStart() {
        val animation = checkNotNull(creature.body.getCurrentArmature()).getAnimation()
        oldRotation = creature.getRotation()
        creature.setCustomTransform(MatrixUtils.identity3())
        animation.gotoAndStop(ArmatureBody.DEFAULT_ANIMATION)
        creature.isParachuteOpen = true
        updateCustomTransform()
    }


    override fun doTick(dt: Long) {
        // Each step adds PI * dt / 1000 reduced modulo PI, e.g. dt 500 adds about 1.571; the swing
        // angle stays within ±5 degrees (about ±0.087 rad).
        phase += ((PI * dt / 1000) % PI).toFloat()
        rotation = (sin(phase) * 5 * PI / 180.0).toFloat()
        updateCustomTransform()

        val projector = creature.getProjector()
        // With a projector, worldY decreases while falling; without one it increases.
        val dy = if (projector != null) -1f else 1f

        val speed = 160 * dy
        val vy = speed * creature.vectorScale
        val dWorldY = vy * dt / 1000f
        var worldY = creature.worldY + dWorldY

        // True once the target height is reached or passed in the direction of motion
        var turnAround = dy < 0
        // For a decreasing motion the target is hit once worldY drops below it, otherwise once
        // worldY reaches it; e.g. worldY 10, vectorScale 1 and dt 100 move by -16 and snap to
        // target 0.
        turnAround = turnAround == worldY < targetWorldY
        if (turnAround) worldY = targetWorldY
        creature.worldY = worldY

        if (creature.canDragHorizontally) {
            val windSpeed = creature.landscapeView.context.getWindSpeed()
            // Drift grows with the square of wind speed and keeps its sign, e.g. wind 5 over one
            // second moves worldX by 10.
            var dWorldX = windSpeed * windSpeed * 0.4f * dt / 1000f
            if (windSpeed < 0) dWorldX = -dWorldX
            creature.worldX += dWorldX
        }

        if (turnAround) {
            finish()
        }
    }
}
