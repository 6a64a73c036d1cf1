/*
 * Lazily computes and caches the axis-aligned bounding rectangle of a polygon given as a flat x, y
 * array, and delegates point-in-polygon tests to PolygonUtils.
 */
package app.bounds

import rs.lib.mp.pixi.Rectangle

class PolygonBounds(private val points: DoubleArray) {
    /**
     * Once set, later calls return this same Rectangle without rescanning the points.
     */
    private var rect: Rectangle? = null

    fun computeRect(): Rectangle? {
        var rect = this.rect
        if (rect != null) {
            return rect
        }
        // Integer division, so a trailing unpaired value in an odd-length array is ignored; an
        // empty array leaves rect null, and nothing is cached.
        val n = points.size / 2
        repeat(n) { i ->
            val x = points[i * 2]
            val y = points[i * 2 + 1]
            if (rect == null) {
                rect = Rectangle(x.toFloat(), y.toFloat(), 0.0F, 0.0F)
                // The cached object is the one grown below, so the cache ends up holding the final
                // bounds.
                this.rect = rect
            } else {
                val rect1 = rect
                if (rect1 != null) {
                    if (x < rect1.x) {
                        // Moving the left edge keeps the right edge fixed; e.g. points
                        // (2,3),(0,5): the rect starts at (2,3,0,0), x=0 gives width 2 and x 0,
                        // then y=5 gives height 2, so the result is (0,3,2,2).
                        rect1.width = (rect1.width + rect1.x - x).toFloat()
                        rect1.x = x.toFloat()
                    }
                    if (y < rect1.y) {
                        rect1.height = (rect1.height + rect1.y - y).toFloat()
                        rect1.y = y.toFloat()
                    }
                    if (x > rect1.x + rect1.width) {
                        rect1.width = (x - rect1.x).toFloat()
                    }
                    if (y > rect1.y + rect1.height) {
                        rect1.height = (y - rect1.y).toFloat()
                    }
                }
            }
        }
        return rect
    }

    fun contains(x: Double, y: Double): Boolean {
        return PolygonUtils.containsPoint(x, y, points)
    }
}
