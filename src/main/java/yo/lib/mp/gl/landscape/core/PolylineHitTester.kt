package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.Point2

/**
 * Simple hit tester.
 * Tells whether a point lies below a polyline whose points are ordered by x-position.
 */
class PolylineHitTester(private val points: Array<Point2>) {
    fun isBelowCurve(target: Point2): Boolean {
        var prev: Point2? = null
        val n = points.size
        for (i in 0 until n) {
            val p = points[i]
            if (prev == null) {
                prev = p
                continue
            }
            // Segments that don't span target.x are skipped, and a point outside the whole x range
            // is never below the curve.
            if (target.x < prev.x || target.x > p.x) {
                prev = p
                continue
            }
            // Linear interpolation; between (0,10) and (10,30), x=5 gives y=20, and a larger y
            // counts as below because y grows downward.
            val waterY = prev.y + (target.x - prev.x) * (p.y - prev.y) / (p.x - prev.x)
            if (target.y > waterY) return true
            prev = p
        }
        return false
    }
}
