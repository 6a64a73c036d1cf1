package math

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Float to int conversions for pixel positions and sizes.
 */
object FloatMath {
    /**
     * Rounds half up, e.g. 2.5 gives 3.
     */
    @JvmStatic
    fun round(value: Float): Int = floor(value + 0.5f).toInt()

    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    /**
     * Drops the fraction, e.g. -2.7 gives -2.
     */
    @JvmStatic
    fun toInt(value: Float): Int = value.toInt()

    @JvmStatic
    fun ceilToInt(value: Float): Int = ceil(value).toInt()

    @JvmStatic
    fun floorToInt(value: Float): Int = floor(value).toInt()
}
