package app.animation2

import android.animation.TypeEvaluator

/**
 * This evaluator can be used to perform type interpolation between float values.
 */
class FloatEvaluator : TypeEvaluator<Number> {
    /**
     * Returns the animated value at the fraction given the start and end values.
     *
     * @param fraction   A value between zero and one, representing the animation fraction, eased
     * by the interpolator.
     * @param startValue The start value. Should not be null.
     * @param endValue   The end value. Should not be null.
     * @return A linear interpolation between startValue and endValue, given the
     * fraction parameter.
     */
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float {
        // Any Number is accepted and converted to Float, so an Int or Long start and end
        // interpolate as floats.
        val startFloat = startValue.toFloat()
        // Linear interpolation, for example start 10, end 20 and fraction 0.25 gives 12.5;
        // fractions outside 0..1 extrapolate.
        return startFloat + fraction * (endValue.toFloat() - startFloat)
    }
}
