/*
 * Builds one sprite for each height from HillHeights, named hill1, hill2 and onward, using that
 * height as its parallax distance and showing snow in winter.
 */
package app.landscape.seasonal

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SpritePart

class HillsLandscapePart : LandscapePart("hills") {

    init {
        val hillHeights = HillHeights.heights()
        for (i in 0..(hillHeights.size - 1)) {
            val h = hillHeights[i]
            val spriteName = "hill" + (i + 1)
            val part = SpritePart(spriteName, h)
            part.parallaxDistance = h
            part.snowInWinter = true
            add(part)
        }
    }

}
