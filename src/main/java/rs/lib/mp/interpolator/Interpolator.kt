package rs.lib.mp.interpolator

/**
 * Maps x to a value through points sorted by x: linear between neighbouring points, held at the
 * first and last point's value beyond the ends.
 */
open class Interpolator(private val points: Array<InterpolatorPoint>) {
    operator fun get(x: Float): Float {
        val first = points[0]
        if (x <= first.x) return first.value
        for (i in 1 until points.size) {
            val right = points[i]
            if (x <= right.x) {
                val left = points[i - 1]
                val fraction = (x - left.x) / (right.x - left.x)
                return left.value + (right.value - left.value) * fraction
            }
        }
        return points[points.size - 1].value
    }
}
