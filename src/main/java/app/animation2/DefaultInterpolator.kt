package app.animation2

import kotlin.math.PI
import kotlin.math.cos

/**
 * Starts and ends slowly and is fastest in the middle, e.g. 0.25 gives about 0.146 and 0.5 gives
 * 0.5.
 */
class DefaultInterpolator : Interpolator2 {
    override fun getInterpolation(input: Float): Float = (cos((input + 1) * PI) / 2 + 0.5).toFloat()
}
