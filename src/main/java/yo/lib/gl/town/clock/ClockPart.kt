package yo.lib.gl.town.clock

import app.observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * A town clock of the landscape's art at a distance: its hands ("hourHand", "minuteHand", turned
 * about their pivots) show the landscape's local time.
 */
class ClockPart(path: String?, distance: Float) : DistancePart(path, distance) {

    override fun doAttach() {
        super.doAttach()
        updateHands()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        if (delta.all || delta.momentDelta?.moment == true) updateHands()
    }

    private fun updateHands() {
        val hour = context.moment.getLocalRealHour()
        // A full turn is 12 hours for the hour hand and one hour for the minute hand.
        container.getChildByNameOrNull("hourHand")?.rotation = (hour % 12f) / 12f * FULL_TURN
        container.getChildByNameOrNull("minuteHand")?.rotation = (hour % 1f) * FULL_TURN
    }

    companion object {
        private const val FULL_TURN = (2 * Math.PI).toFloat()
    }
}
