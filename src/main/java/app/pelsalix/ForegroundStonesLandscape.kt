/*
 * Groups the scene's foreground: two extended foreground parts and four stone images, split
 * between parallax distances 200 and 260.
 */
package app.pelsalix

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.ImagePart

class ForegroundStonesLandscape : LandscapePart() {
    companion object {
        /**
         * Heights for stones 1 to 9, read with a one-based index.
         */
        private val stoneHeights = floatArrayOf(10F, 30F, 20F, 20F, 30F, 30F, 30F, 10F, 30F)
    }
    private fun addStone(index: Int, parallaxDistance: Float) {
        // index is one-based: addStone(3, ...) reads stoneHeights[2] = 20 and names the part
        // stone3_mc.
        val stoneHeight = stoneHeights[index - 1]
        val name = "stone${index}_mc"
        val part = ImagePart(name, stoneHeight)
        part.parallaxDistance = parallaxDistance
        add(part)
    }

    init {
        var part = ForegroundPart("leftForeground_mc", 10F, 400F)
        part.parallaxDistance = 200F
        add(part)
        part.isExtended = true
        part = ForegroundPart("rightForeground_mc", 10F, 400F)
        part.parallaxDistance = 260F
        part.isExtended = true
        add(part)
        addStone(3, 200F)
        addStone(4, 200F)
        addStone(5, 260F)
        addStone(8, 260F)
    }
}
