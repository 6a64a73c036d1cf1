package app.animation2

/**
 * This is the set of keyframe set handling of long.
 */
class LongKeyframeSet(vararg keyframes: Keyframe.LongKeyframe?) :
    KeyframeSet(*keyframes) {
    /**
     * The start value of the first keyframe interval. This value is used to initialize the
     * value which is modified as the animation runs.
     */
    private var firstValue: Long = 0

    /**
     * The end value of the last keyframe interval. This is used as the final value in the
     * animation.
     */
    private var lastValue: Long = 0

    /**
     * The difference between firstValue and lastValue. This value is computed at the
     * time that the animation starts, and is used as an optimization in the case where there
     * are only two values to interpolate between (if there are more values, then we cannot
     * precompute any value that is needed in the calculation at runtime).
     */
    private var deltaValue: Long = 0

    /**
     * A boolean value used as an optimization. Set to true when a value is needed, and
     * interpreted to mean that not all the initialization work is done yet.
     */
    private var firstTime = true

    public override fun getValue(fraction: Float): Any {
        return interpolate(fraction)
    }

    fun interpolate(fraction: Float): Long {
        val evaluator = evaluator
        // Same two-keyframe caching as the float set; the endpoint values are read only once.
        if (keyframeCount == 2) {
            if (firstTime) {
                firstTime = false
                firstValue = (keyframes[0] as Keyframe.LongKeyframe).getLongValue()
                lastValue = (keyframes[1] as Keyframe.LongKeyframe).getLongValue()
                deltaValue = lastValue - firstValue
            }
            return if (evaluator == null) {
                // The product is truncated toward zero, so values 0 to 10 at a fraction of 0.35
                // give 3, not 4.
                firstValue + (fraction * deltaValue).toLong()
            } else {
                (evaluator.evaluate(fraction, firstValue, lastValue) as Number).toLong()
            }
        }
        // Below 0 the first interval is extrapolated, and the result is truncated to a Long.
        if (fraction <= 0f) {
            val prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
            val nextKeyframe = keyframes[1] as Keyframe.LongKeyframe
            val prevValue = prevKeyframe.getLongValue()
            val nextValue = nextKeyframe.getLongValue()
            val prevFraction = prevKeyframe.getFraction()
            val nextFraction = nextKeyframe.getFraction()
            val intervalFraction = (fraction - prevFraction) /
                    (nextFraction - prevFraction)
            return if (evaluator == null) {
                prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
            }
        } else if (fraction >= 1f) {
            val prevKeyframe = keyframes[keyframeCount - 2] as Keyframe.LongKeyframe
            val nextKeyframe = keyframes[keyframeCount - 1] as Keyframe.LongKeyframe
            val prevValue = prevKeyframe.getLongValue()
            val nextValue = nextKeyframe.getLongValue()
            val prevFraction = prevKeyframe.getFraction()
            val nextFraction = nextKeyframe.getFraction()
            val intervalFraction = (fraction - prevFraction) /
                    (nextFraction - prevFraction)
            return if (evaluator == null) {
                prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
            }
        }
        var prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
        // Keyframes must be sorted by fraction for this search to find the right interval.
        for (i in 1..<keyframeCount) {
            val nextKeyframe = keyframes[i] as Keyframe.LongKeyframe
            if (fraction < nextKeyframe.getFraction()) {
                val intervalFraction = (fraction - prevKeyframe.getFraction()) /
                        (nextKeyframe.getFraction() - prevKeyframe.getFraction())
                val prevValue = prevKeyframe.getLongValue()
                val nextValue = nextKeyframe.getLongValue()
                return if (evaluator == null) {
                    prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
                } else {
                    (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
                }
            }
            prevKeyframe = nextKeyframe
        }
        // shouldn't get here
        return checkNotNull(keyframes[keyframeCount - 1].getValue() as Number?).toLong()
    }
}
