/*
 * Holds one property and its keyframes, and moves the property's value across an animation in
 * three steps. setupSetter records the target, and setupEndValue fills keyframes that lack a value
 * from that target's current value. Then, on each frame, calculateValue samples the keyframes at a
 * fraction and setAnimatedValue writes the result through the property. The factory chooses float
 * or long keyframes at creation.
 */
package app.animation2

/**
 * One animated property of a target and the keyframes its value runs through.
 */
class PropertyValuesHolder private constructor(property: Property<*, *>) {
    @Suppress("UNCHECKED_CAST")
    private val property = property as Property<Any?, Any?>
    private var keyframes: KeyframeSet? = null
    private var target: Any? = null
    private var animatedValue: Any? = null

    fun getPropertyName(): String? = property.name

    fun setFloatValues(vararg values: Float) {
        keyframes = KeyframeSet.FACTORY.ofFloat(*values)
    }

    fun setLongValues(vararg values: Long) {
        keyframes = KeyframeSet.FACTORY.ofLong(*values)
    }

    fun setupSetter(target: Any) {
        this.target = target
    }

    /**
     * Keyframes given no value, such as the start of a one-value animation, take the target's
     * current value.
     */
    fun setupEndValue() {
        // checkNotNull throws IllegalStateException when no values were set. setupSetter must run
        // first, or the value is read with a null target.
        for (keyframe in checkNotNull(keyframes).keyframes) {
            if (!keyframe.hasValue()) {
                keyframe.setValue(property.get(target))
            }
        }
    }

    fun calculateValue(fraction: Float) {
        animatedValue = checkNotNull(keyframes).getValue(fraction)
    }

    fun setAnimatedValue(target: Any?) {
        property.set(target, animatedValue)
    }

    class PropertyValuesHolderFactory internal constructor() {
        fun ofFloat(property: Property<*, *>, vararg values: Float): PropertyValuesHolder {
            return PropertyValuesHolder(property).also { it.setFloatValues(*values) }
        }

        fun ofLong(property: Property<*, *>, vararg values: Long): PropertyValuesHolder {
            return PropertyValuesHolder(property).also { it.setLongValues(*values) }
        }
    }

    companion object {
        @JvmStatic
        val FACTORY: PropertyValuesHolderFactory = PropertyValuesHolderFactory()
    }
}
