/*
 * Adds nine image parts, fir1 to fir9, each marked to show snow in winter and built with the
 * rowHeights entry at the same index.
 */
package winter

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.ImagePart

class FirRow : LandscapePart() {
    init {
        for (i in rowHeights.indices) {
            val h = rowHeights[i].toFloat()
            val name = "fir" + (i + 1)
            val part = ImagePart(name, h)
            part.snowInWinter = true
            add(part)
        }
    }

    companion object {
        private var rowHeights = doubleArrayOf(1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
    }
}
