package app.airport

import app.landscape.components.MountainsComponent
import app.scenery.PlaceholderLandscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart

/**
 * The airport: the airfield, its runway, the far mountains and birds over the field. The
 * runway's cars and planes (airport/runaway) are not in it: they need the airport's sprite tree
 * and the beacon light effect, which don't stand.
 */
class AirportLandscape : PlaceholderLandscape(0x7f9460) {
    override fun addParts(landscapeView: LandscapeView) {
        landscapeView.parts.add(MountainsComponent())
        landscapeView.parts.add(GroundPart("runway_mc", 100f, 400f))
        val birds = BirdsPart(300f, "birds_mc")
        birds.species = "crow"
        birds.vectorHeight = 200f
        landscapeView.parts.add(birds)
    }

    override fun toString(): String {
        return "AirportLandscape"
    }
}
