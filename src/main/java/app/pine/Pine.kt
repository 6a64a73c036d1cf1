package app.pine

import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * The pine by the house: its art at 400 meters, snowy in winter.
 */
class Pine : DistancePart("pine_mc", 400f) {
    init {
        snowInWinter = true
    }
}
