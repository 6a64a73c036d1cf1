package app.animation2

/**
 * Moves one float property of a target from the value it had when the animation began to a
 * target value.
 */
class Binding private constructor(private val property: Property<Any?, Float>, private var targetValue: Float) {
    private var startValue = 0f
    private var delta = 0f
    private var value = 0f

    fun setTargetFraction(value: Float) {
        targetValue = value
    }

    fun readFrom(target: Any) {
        startValue = property.get(target)
    }

    fun prepare() {
        delta = targetValue - startValue
        value = startValue
    }

    fun update(fraction: Float) {
        value = startValue + delta * fraction
    }

    fun applyTo(target: Any?) {
        property.set(target, value)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun create(property: Property<*, *>, targetValue: Float): Binding {
            return Binding(property as Property<Any?, Float>, targetValue)
        }
    }
}
