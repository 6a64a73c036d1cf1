/*
 * Adds four image parts, mountain1 to mountain4, each built with the rowHeights entry at its index
 * and marked to show snow in winter.
 */
package winter

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.ImagePart

class MountainRow : LandscapePart() {
    init {
        for (i in rowHeights.indices) {
            val h = rowHeights[i].toFloat()
            val name = "mountain" + (i + 1)
            val part = ImagePart(name, h)
            part.snowInWinter = true
            add(part)
        }
    }

    companion object {
        private var rowHeights = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }
}
