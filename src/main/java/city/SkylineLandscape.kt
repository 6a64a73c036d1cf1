package city

import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * The city's far skyline, tinted by the air at its distance.
 */
class SkylineLandscape : DistancePart("skyline_mc", 1500f) {
    init {
        parallaxDistance = 1500f
    }
}
