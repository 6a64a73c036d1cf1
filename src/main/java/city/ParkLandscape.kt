package city

import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * The city's park, tinted by the air at its distance.
 */
class ParkLandscape : DistancePart("park_mc", 1000f) {
    init {
        parallaxDistance = 1000f
    }
}
