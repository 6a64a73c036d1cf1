package app.animation2

/**
 * Constant speed: the value fraction is the elapsed fraction.
 */
class LinearInterpolator2 : Interpolator2 {
    override fun getInterpolation(input: Float): Float = input
}
