/*
 * Hosts one lantern child and relays wind to it: while attached, it listens to the SeasonLandscape
 * wind model, turns each speed change into a clamped lantern wind force stored in
 * lanternWindForce, and only then tells every Lantern child to re-read that value. Attaching
 * computes the force before subscribing, and detaching unsubscribes. The landscape must be a
 * SeasonLandscape, since each access casts to it.
 */
package house

import physics.WindForce
import rs.lib.mp.event.EventListener
import app.pelsalix.SeasonLandscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

class House : LandscapePart("house_mc") {
    private val lanternCount = 1
    var lanternWindForce = 0f
        private set
    private val windSpeedListener: EventListener<Any?>


    init {
        var i = 0
        while (i < lanternCount) {
            // Incrementing before use numbers children from 1, so the single child is named
            // lantern1_mc.
            i++
            add(Lantern("lantern" + i + "_mc"))
        }
        windSpeedListener = EventListener {
            updateWindForce()
            for (part in children) {
                if (part is Lantern) {
                    part.onWindSpeedChange()
                }
            }
        }
    }

    private fun updateWindForce() {
        lanternWindForce = computeLanternWindForce()

    }

    private fun computeLanternWindForce(): Float {
        var windSpeed = (landscape as SeasonLandscape).windModel.getSpeed()
        // Clamp the wind speed to +/-8 before converting it to a force
        if (abs(windSpeed) > 8f) {
            if (windSpeed > 0) {
                windSpeed = 8f
            } else {
                windSpeed = -8f
            }
        }
        return WindForce.compute(windSpeed, 3f)
    }

    protected override fun doStart() {

    }

    override fun doAttach() {
        updateWindForce()
        (landscape as SeasonLandscape).windModel.onChange.add(windSpeedListener)
    }

    override fun doDetach() {
        (landscape as SeasonLandscape).windModel.onChange.remove(windSpeedListener)
    }

    companion object {
    }
}
