package app.pelsalix

import yo.lib.mp.gl.landscape.parts.BirdsPart

/**
 * The flock of small birds over the pagoda's far forest, when the birds option is on.
 */
class BirdFlockPart : BirdsPart(500f, "birdFlock_mc", "farForest_mc") {
    init {
        species = "sparrow"
        vectorHeight = 300f
    }
}
