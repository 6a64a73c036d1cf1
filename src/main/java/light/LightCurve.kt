package light

/**
 * The strength of daylight, 0..1, over the sun's elevation in degrees, linear between the keys
 * and held beyond the ends: a dim night, twilight, half light at the horizon and full light from
 * 20 degrees up, e.g. 0.8 at 10 degrees.
 */
class LightCurve {
    private val keys = floatArrayOf(-18f, -6f, 0f, 20f)
    private val values = floatArrayOf(0.15f, 0.3f, 0.6f, 1f)

    operator fun get(x: Float): Float {
        if (x <= keys[0]) return values[0]
        for (i in 1 until keys.size) {
            if (x <= keys[i]) {
                val t = (x - keys[i - 1]) / (keys[i] - keys[i - 1])
                return values[i - 1] + (values[i] - values[i - 1]) * t
            }
        }
        return values[values.size - 1]
    }
}
