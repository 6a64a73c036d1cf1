package app.animation2

/**
 * Maps the elapsed fraction of an animation (0..1) onto the fraction its values are taken at.
 */
interface Interpolator2 {
    fun getInterpolation(input: Float): Float
}
