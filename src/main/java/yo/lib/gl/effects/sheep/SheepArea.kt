package yo.lib.gl.effects.sheep

import app.bounds.PolygonBounds

/**
 * The pasture of a sheep flock: the outline (in vector units) that the sheep are placed in.
 */
class SheepArea {
    var outline: PolygonBounds? = null
        private set

    fun setOutline(polygon: PolygonBounds) {
        outline = polygon
    }
}
