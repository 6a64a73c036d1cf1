package curve

import rs.lib.mp.color.ColorUtil

/**
 * RGB colours over a float key, the sun's elevation in degrees: get(x) mixes the colours of the two
 * keys around x linearly and holds the first and last colour beyond the ends, e.g. keys 0 and 10
 * with black and white give 0x808080 at 5. Built without points, it is the fog's colour: dark at
 * night, a grey mauve at twilight, a light blue grey by day.
 */
open class FloatColorCurve(
    private val keys: FloatArray = floatArrayOf(-18f, -6f, 0f, 10f),
    private val colors: IntArray = intArrayOf(0x1c2230, 0x54506a, 0x9a8c94, 0xd8e0e8),
) {
    operator fun get(x: Float): Int {
        if (x <= keys[0]) return colors[0]
        for (i in 1 until keys.size) {
            if (x <= keys[i]) {
                val t = (x - keys[i - 1]) / (keys[i] - keys[i - 1])
                return ColorUtil.interpolate(colors[i - 1], colors[i], t)
            }
        }
        return colors[colors.size - 1]
    }
}
