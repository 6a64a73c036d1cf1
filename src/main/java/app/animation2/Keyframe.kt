package app.animation2

import kotlin.reflect.KClass

/**
 * Contains a pairing of a fraction and a value.
 */
abstract class Keyframe {
    /**
     * A flag to indicate whether this keyframe has a valid value.
     */
    private var hasValue = false

    /**
     * The fraction of the animation at which the value of this keyframe takes effect.
     */
    private var fraction = Float.NaN

    /**
     * The type of the value in this Keyframe.
     */
    private var valueType: KClass<*>? = null

    /**
     * Gets the fraction for this keyframe.
     *
     * @return The fraction for this keyframe.
     */
    fun getFraction(): Float {
        return fraction
    }

    /**
     * Sets the fraction for this keyframe.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     * of time elapsed of the overall animation duration, at which the value
     * of this keyframe takes effect.
     */
    fun setFraction(fraction: Float) {
        this.fraction = fraction
    }

    /**
     * Gets the value for this Keyframe.
     *
     * @return The value for this Keyframe.
     */
    abstract fun getValue(): Any?

    /**
     * Sets the value for this Keyframe. Values of another type than this Keyframe's are ignored.
     *
     * @param value The value that the animated property should take.
     */
    abstract fun setValue(value: Any?)

    fun hasValue(): Boolean {
        return hasValue
    }

    fun setValueType(valueType: KClass<*>?) {
        this.valueType = valueType
    }

    /**
     * Sets a flag to indicate whether this keyframe has a valid value.
     */
    fun setHasValue(hasValue: Boolean) {
        this.hasValue = hasValue
    }

    /**
     * Holds a Float value; setValue ignores any value that is not a Float.
     */
    class FloatKeyframe : Keyframe {
        private var value = 0f

        constructor(fraction: Float, value: Float) : super() {
            setFraction(fraction)
            this.value = value
            setValueType(Float::class)
            setHasValue(true)
        }

        /**
         * Without a value hasValue stays false, and the value reads as 0 until one is set.
         */
        constructor(fraction: Float) : super() {
            setFraction(fraction)
            setValueType(Float::class)
        }

        fun getFloatValue(): Float {
            return value
        }

        public override fun getValue(): Any {
            return value
        }

        public override fun setValue(value: Any?) {
            // Values of any other type, including null, are ignored and leave hasValue unchanged.
            if (value != null && value is Float) {
                this.value = value.toFloat()
                setHasValue(true)
            }
        }
    }

    /**
     * Holds a Long value; setValue ignores any value that is not a Long.
     */
    class LongKeyframe : Keyframe {
        private var value: Long = 0

        constructor(fraction: Float, value: Long) : super() {
            setFraction(fraction)
            this.value = value
            // The recorded value type is Int::class even though the value held is a Long.
            setValueType(Int::class)
            setHasValue(true)
        }

        constructor(fraction: Float) : super() {
            setFraction(fraction)
            setValueType(Int::class)
        }

        fun getLongValue(): Long {
            return value
        }

        public override fun getValue(): Any {
            return value
        }

        public override fun setValue(value: Any?) {
            // Values of any other type, including null, are ignored and leave hasValue unchanged.
            if (value != null && value is Long) {
                this.value = value.toLong()
                setHasValue(true)
            }
        }
    }

    /**
     * The internal constructor keeps the shared FACTORY instance as the only entry point outside
     * the module.
     */
    class KeyframeFactory internal constructor() {

        fun createFloat(fraction: Float): Keyframe {
            return FloatKeyframe(fraction)
        }

        fun createFloatWithValue(fraction: Float, value: Float): Keyframe {
            return FloatKeyframe(fraction, value)
        }

        fun createLongWithValue(fraction: Float, value: Long): Keyframe {
            return LongKeyframe(fraction, value)
        }

        fun createLong(fraction: Float): Keyframe {
            return LongKeyframe(fraction)
        }
    }

    companion object {
        /**
         * A little factory to generate Keyframes with different primitive values.
         */
        @JvmStatic
        val FACTORY = KeyframeFactory()
    }
}
