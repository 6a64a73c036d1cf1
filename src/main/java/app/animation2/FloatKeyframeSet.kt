package app.animation2

/**
 * This is the set of keyframe set handling of floats.
 */
class FloatKeyframeSet(vararg keyframes: Keyframe.FloatKeyframe?) :
    KeyframeSet(*keyframes) {
    /**
     * The start value of the first keyframe interval. This value is used to initialize the
     * value which is modified as the animation runs.
     */
    private var firstValue = 0f

    /**
     * The end value of the last keyframe interval. This is used as the final value in the
     * animation.
     */
    private var lastValue = 0f

    /**
     * The difference between firstValue and lastValue. This value is computed at the
     * time that the animation starts, and is used as an optimization in the case where there
     * are only two values to interpolate between (if there are more values, then we cannot
     * precompute any value that is needed in the calculation at runtime).
     */
    private var deltaValue = 0f

    /**
     * A boolean value used as an optimization. Set to true when a value is needed, and
     * interpreted to mean that not all the initialization work is done yet.
     */
    private var firstTime = true

    public override fun getValue(fraction: Float): Any? {
        return interpolate(fraction)
    }

    /**
     * Interpolates the value for the fraction between the keyframes around it.
     * Does some optimization to speed this up if there are only 2 values total in the parent set.
     */
    fun interpolate(fraction: Float): Float {
        val evaluator = evaluator
        // With exactly two keyframes the endpoints are cached on the first call, so later changes
        // to their values are not seen.
        if (keyframeCount == 2) {
            if (firstTime) {
                firstTime = false
                firstValue = (keyframes[0] as Keyframe.FloatKeyframe).getFloatValue()
                lastValue = (keyframes[1] as Keyframe.FloatKeyframe).getFloatValue()
                deltaValue = lastValue - firstValue
            }
            return if (evaluator == null) {
                // For example, with endpoints 0 and 100 a fraction of 0.3 gives 30.
                firstValue + fraction * deltaValue
            } else {
                (evaluator.evaluate(fraction, firstValue, lastValue) as Number).toFloat()
            }
        }
        // Below 0 the first interval is extrapolated, so a fraction of -0.5 on keyframes 0 to 0.5
        // with values 0 and 10 gives -10.
        if (fraction <= 0f) {
            val prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
            val nextKeyframe = keyframes[1] as Keyframe.FloatKeyframe
            val prevValue = prevKeyframe.getFloatValue()
            val nextValue = nextKeyframe.getFloatValue()
            val prevFraction = prevKeyframe.getFraction()
            val nextFraction = nextKeyframe.getFraction()
            val intervalFraction = (fraction - prevFraction) /
                    (nextFraction - prevFraction)
            return if (evaluator == null) {
                prevValue + intervalFraction * (nextValue - prevValue)
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            }
        } else if (fraction >= 1f) {
            val prevKeyframe = keyframes[keyframeCount - 2] as Keyframe.FloatKeyframe
            val nextKeyframe = keyframes[keyframeCount - 1] as Keyframe.FloatKeyframe
            val prevValue = prevKeyframe.getFloatValue()
            val nextValue = nextKeyframe.getFloatValue()
            val prevFraction = prevKeyframe.getFraction()
            val nextFraction = nextKeyframe.getFraction()
            val intervalFraction = (fraction - prevFraction) /
                    (nextFraction - prevFraction)
            return if (evaluator == null) {
                prevValue + intervalFraction * (nextValue - prevValue)
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            }
        }
        var prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
        // Keyframes must be sorted by fraction, since the first one past the input fraction ends
        // the search.
        for (i in 1..<keyframeCount) {
            val nextKeyframe = keyframes[i] as Keyframe.FloatKeyframe
            if (fraction < nextKeyframe.getFraction()) {
                // The fraction is rescaled to the interval, so 0.75 between keyframes at 0.5 and 1
                // gives 0.5.
                val intervalFraction = (fraction - prevKeyframe.getFraction()) /
                        (nextKeyframe.getFraction() - prevKeyframe.getFraction())
                val prevValue = prevKeyframe.getFloatValue()
                val nextValue = nextKeyframe.getFloatValue()
                return if (evaluator == null) {
                    prevValue + intervalFraction * (nextValue - prevValue)
                } else {
                    (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
                }
            }
            prevKeyframe = nextKeyframe
        }
        // shouldn't get here
        return (keyframes[keyframeCount - 1].getValue() as Number).toFloat()
    }
}
