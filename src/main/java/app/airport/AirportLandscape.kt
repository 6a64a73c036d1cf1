package app.airport

import app.buffer.DepthScaler
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.MountainPart

/**
 * The airport: a view of the manifest's size with the sky, the far mountains, the airfield and
 * its runway, and birds over the field. The runway's cars and planes (airport/runaway) are not
 * in it: they need the airport's sprite tree and the beacon light effect, which don't stand.
 */
class AirportLandscape : Landscape() {
    override fun doInit() {
        val manifest = requireInfo().manifest.defaultView
        val view = LandscapeView(this)
        view.setWidth(manifest.width)
        view.setHeight(manifest.height)
        view.setScrollDistance(500f)
        setLandscapeView(view)
        setProjector(DepthScaler())

        for ((i, distance) in floatArrayOf(1500f, 3000f, 7000f).withIndex()) {
            val mountain = MountainPart("mountain${i + 1}_mc", distance)
            mountain.snowInWinter = true
            mountain.parallaxDistance = distance
            view.parts.add(mountain)
        }
        val field = GroundPart("field_mc", 200f, 2000f)
        field.parallaxDistance = 1000f
        view.parts.add(field)
        val runway = GroundPart("runway_mc", 100f, 400f)
        runway.parallaxDistance = 500f
        view.parts.add(runway)
        val birds = BirdsPart(300f, "birds_mc")
        birds.species = "crow"
        birds.vectorHeight = 200f
        view.parts.add(birds)
    }

    override fun toString(): String {
        return "AirportLandscape"
    }
}
