package rs.lib.mp.pixi

/**
 * A mutable 2D point; display objects map points between spaces into one of these.
 */
class Point2(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    fun copyFrom(point: Point2) {
        x = point.x
        y = point.y
    }
}
