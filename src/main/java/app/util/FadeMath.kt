package app.util

import kotlin.math.abs

/**
 * Maps a value from one range onto another, for fades and other gradual changes.
 */
object FadeMath {
    /**
     * Maps value linearly from [inMin, inMax] onto [outMin, outMax], clamped to the ends, e.g.
     * 4 in 3..5 onto 0..1 gives 0.5 and 7 gives 1.
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        if (inMin == inMax) return if (value < inMin) outMin else outMax
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }

    @JvmStatic
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(value, inMin, inMax, outMin, outMax)

    @JvmStatic
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(value, inMin, inMax, outMin, outMax)

    @JvmStatic
    fun fadeValue(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(value, inMin, inMax, outMin, outMax)

    /**
     * Equal, with NaN equal to NaN.
     */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = a == b || (a.isNaN() && b.isNaN())

    /**
     * Equal up to a rounding error of a millionth.
     */
    @JvmStatic
    fun almostEquals(a: Float, b: Float): Boolean = isEqual(a, b) || abs(a - b) < 1e-6f
}
