package app.animation2

import android.animation.TypeEvaluator
import kotlin.math.max

/**
 * If an animation property warrants multiple keyframes to define the animation, it is encapsulated
 * in this KeyframeSet object.
 */
open class KeyframeSet(vararg keyframes: Keyframe?) {
    /**
     * The number of keyframes in this animation.
     */
    @JvmField
    var keyframeCount: Int

    /**
     * The non-null keyframes, in the order of their fractions.
     */
    @JvmField
    var keyframes: ArrayList<Keyframe>

    /**
     * The TypeEvaluator used to interpolate between keyframe values.
     */
    @JvmField
    var evaluator: TypeEvaluator<Any>? = null

    /**
     * The first keyframe in the collection of keyframes.
     */
    private var firstKeyframe: Keyframe

    /**
     * The last keyframe in the collection of keyframes.
     */
    private var lastKeyframe: Keyframe

    /**
     * At least one non-null keyframe is required, or indexing the first keyframe throws.
     */
    init {
        val nonNullKeyframes = keyframes.filterNotNull()
        // The count is taken from the input including nulls, so any null keyframe makes the count
        // exceed the list size and the indexing below fails.
        keyframeCount = keyframes.size
        this.keyframes = ArrayList()
        this.keyframes.addAll(nonNullKeyframes)
        firstKeyframe = this.keyframes[0]
        lastKeyframe = this.keyframes[keyframeCount - 1]
    }

    override fun toString(): String {
        var r = " "
        for (i in 0..<keyframeCount) {
            r += keyframes[i].getValue().toString() + "  "
        }
        return r
    }

    /**
     * Gets the animated value, given the elapsed fraction of the animation (interpolated by the
     * animation's interpolator) and the evaluator used to interpolate between the values.
     * This function maps the input fraction to the appropriate keyframe interval and a
     * fraction between them and returns the interpolated value. Note that the input fraction
     * may fall outside the range defined by the first and last keyframe intervals, and
     * the result will be an extrapolation based on the fraction values in those keyframes.
     *
     * @param fraction The input fraction from which to calculate the interpolated value. This
     * fraction is assumed to already be processed by the animation's interpolator.
     * @return The animated value.
     */
    open fun getValue(fraction: Float): Any? {
        // The base set has no interpolation of its own; only the float and long subclasses return
        // values.
        throw NullPointerException()
    }

    class KeyframeSetFactory internal constructor() {
        fun ofFloat(vararg values: Float): KeyframeSet {
            // An empty argument list leaves every slot null and makes the constructor fail.
            val numKeyframes = values.size
            // One value still yields two keyframes, with a value-less start at fraction 0 and the
            // given value at fraction 1.
            val keyframes = arrayOfNulls<Keyframe.FloatKeyframe?>(numKeyframes.coerceAtLeast(2))
            if (numKeyframes == 1) {
                // This start keyframe has no value and reads as 0 until one is set.
                keyframes[0] = Keyframe.FACTORY.createFloat(0f) as Keyframe.FloatKeyframe
                keyframes[1] = Keyframe.FACTORY.createFloatWithValue(1f, values[0]) as Keyframe.FloatKeyframe
            } else {
                keyframes[0] = Keyframe.FACTORY.createFloatWithValue(0f, values[0]) as Keyframe.FloatKeyframe
                for (i in 1..<numKeyframes) {
                    // Fractions are spread evenly, so three values sit at 0, 0.5 and 1.
                    keyframes[i] = Keyframe.FACTORY.createFloatWithValue(i.toFloat() / (numKeyframes - 1), values[i]) as Keyframe.FloatKeyframe
                }
            }
            return FloatKeyframeSet(*keyframes)
        }

        fun ofLong(vararg values: Long): KeyframeSet {
            val numKeyframes = values.size
            // The same two-keyframe minimum as ofFloat applies.
            val keyframes = arrayOfNulls<Keyframe.LongKeyframe?>(max(numKeyframes, 2))
            if (numKeyframes == 1) {
                keyframes[0] = Keyframe.FACTORY.createLong(0f) as Keyframe.LongKeyframe
                keyframes[1] = Keyframe.FACTORY.createLongWithValue(1f, values[0]) as Keyframe.LongKeyframe
            } else {
                keyframes[0] = Keyframe.FACTORY.createLongWithValue(0f, values[0]) as Keyframe.LongKeyframe
                for (i in 1..<numKeyframes) {
                    // Fractions are spread evenly, so four values sit at 0, 1/3, 2/3 and 1.
                    keyframes[i] = Keyframe.FACTORY.createLongWithValue(i.toFloat() / (numKeyframes - 1), values[i]) as Keyframe.LongKeyframe
                }
            }
            return LongKeyframeSet(*keyframes)
        }

    }

    companion object {
        @JvmStatic
        val FACTORY: KeyframeSetFactory = KeyframeSetFactory()
    }
}
