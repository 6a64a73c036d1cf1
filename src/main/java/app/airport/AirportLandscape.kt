package app.airport

import airport.runaway.CarsPart
import airport.runaway.PlanesPart
import app.landscape.components.MountainsComponent
import app.scenery.PlaceholderLandscape
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import seaside.SeasidePlaceholderArt
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart

/**
 * The airport: the airfield, its runway with the planes landing and taking off, the cars on the
 * field, the far mountains and birds over the field.
 */
class AirportLandscape : PlaceholderLandscape(0x7f9460) {
    override fun addParts(landscapeView: LandscapeView) {
        landscapeView.parts.add(MountainsComponent())
        landscapeView.parts.add(GroundPart("runway_mc", 100f, 400f))
        landscapeView.parts.add(RunwayLife())
        val birds = BirdsPart(300f, "birds_mc")
        birds.species = "crow"
        birds.vectorHeight = 200f
        landscapeView.parts.add(birds)
    }

    override fun toString(): String {
        return "AirportLandscape"
    }

    /**
     * The planes on the runway and the cars on the field in front of it. The airport's art is not
     * shipped: the keys its cars build are placeholder art, the car one solid yellow shape and
     * its beacon light the seaside's lamp and ray.
     */
    private class RunwayLife : LandscapePart("runwayLife") {
        init {
            val planes = PlanesPart("planes", null)
            planes.vectorY = 870f
            add(planes)
            val cars = CarsPart("cars", null)
            cars.vectorY = 930f
            add(cars)
        }

        override fun buildDobForKeyOrNull(key: String?): DisplayObject? {
            if (key != "RunawayCar") return SeasidePlaceholderArt.build(key)
            val car = Bitmap2(null)
            car.name = key
            val body = Quad()
            body.name = "body_mc"
            body.y = -8f * vectorScale
            body.setSize(18f * vectorScale, 8f * vectorScale)
            body.setColor(0xe8c020)
            car.addChild(body)
            return car
        }
    }
}
