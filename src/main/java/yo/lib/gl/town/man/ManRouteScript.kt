package yo.lib.gl.town.man

import rs.lib.mp.script.Script
import yo.lib.gl.town.creature.ArmatureBody
import yo.lib.gl.town.creature.ProfileWalkScript
import yo.lib.gl.town.street.StreetLocation
import kotlin.math.abs

/**
 * Walks the man through the route's locations in turn: along the street to each location's x,
 * then across the street to its z. At the last location the man enters it when it hands him an
 * enter script, else he leaves the street.
 */
class ManRouteScript(man: Man, private val locations: List<StreetLocation>) : ManScript(man) {
    private var index = 0

    override fun doStart() {
        // The first location is where the man stands.
        index = 0
        nextLeg()
    }

    private fun nextLeg() {
        if (!isRunning) return
        index++
        if (index >= locations.size) {
            arrive()
            return
        }
        val location = locations[index]
        val walk = ProfileWalkScript(man)
        walk.targetX = location.x
        walk.checkTargetOnTick = true
        runSubScript(walk) { script ->
            if (script.isCancelled) return@runSubScript
            runSubScript(DepthWalkScript(man, location.z)) { depthScript ->
                if (depthScript.isCancelled) return@runSubScript
                nextLeg()
            }
        }
    }

    private fun arrive() {
        val finish = locations.last()
        val enterScript = finish.createEnterScript(man)
        if (enterScript == null) {
            finish()
            man.exited()
            return
        }
        runSubScript(enterScript) { finish() }
    }

    /**
     * Walks the man towards or away from the viewer until he reaches depth z, facing front or back.
     */
    private class DepthWalkScript(man: Man, private val targetZ: Float) : ManScript(man) {
        override fun doStart() {
            if (abs(man.worldZ - targetZ) < 1f) {
                man.worldZ = targetZ
                finish()
                return
            }
            man.body.setAnimationName(ArmatureBody.WALK_ANIMATION)
            man.body.selectArmature(if (targetZ > man.worldZ) ArmatureBody.BACK else ArmatureBody.FRONT)
            man.body.startAnimation()
            man.body.isPlay = isPlay
        }

        override fun doPlay(value: Boolean) {
            if (man.isDisposed) return
            man.body.isPlay = value
        }

        override fun doTick(elapsedMs: Long) {
            if (man.toHoldOnPress && man.isPressed()) return
            val step = man.speed * man.animationZSpeed / man.animationXSpeed * elapsedMs
            val dz = targetZ - man.worldZ
            if (abs(dz) <= step) {
                man.worldZ = targetZ
                finish()
                return
            }
            man.worldZ += if (dz > 0) step else -step
        }
    }
}
