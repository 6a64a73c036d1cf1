/*
 * Owns a row of Lantern children and turns the wind model's speed into one shared sway force. The
 * force is computed on attach and recomputed on every wind change, after which each Lantern child
 * is told to push it to its lamp sticks. The subscription is dropped on detach.
 */
package yo.lib.gl.town.lantern

import kotlin.math.abs
import physics.WindForce
import rs.lib.mp.pixi.DisplayObjectContainer
import wind.WindModel
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lanterns(lanternCount: Int, distance: Float, myWindModel: WindModel) : LandscapePart() {
    private val windModel = myWindModel
    var lanternWindForce = 0f
        private set
    var nightLightMask: DisplayObjectContainer? = null

    init {
        setDistance(distance)
        var i = 0
        while (i < lanternCount) {
            // Incremented first, so paths are 1-based: a count of 2 gives lantern1 and lantern2.
            i++
            val path = "lantern" + i
            val lantern = Lantern(distance, path)
            add(lantern)
        }
    }

    private fun computeLanternWindForce(): Float {
        var windSpeed = windModel.getSpeed()
        // Speed is clamped to plus or minus 8, so -12 becomes -8.
        if (abs(windSpeed) > 8f) {
            windSpeed = if (windSpeed > 0f) 8f else -8f
        }
        return WindForce.compute(windSpeed, 3f)
    }

    private fun onWindSpeedChange(e: Any?) {
        lanternWindForce = computeLanternWindForce()
        var i = 0
        val count = children.size
        while (i < count) {
            val child = children[i] as LandscapePart
            if (child is Lantern) {
                child.onWindSpeedChange()
            }
            i++
        }
    }

    override fun doAttach() {
        lanternWindForce = computeLanternWindForce()
        windModel.onChange.add(::onWindSpeedChange)
    }

    override fun doDetach() {
        windModel.onChange.remove(::onWindSpeedChange)
    }

    fun getLanternAtIndex(index: Int): Lantern {
        return children[index] as Lantern
    }
}
