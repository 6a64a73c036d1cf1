package app.core

/**
 * A range of floats from start to end, e.g. the delays or speeds an actor picks from.
 */
class FloatRange(@JvmField val start: Float, @JvmField val end: Float) {
    val min: Float
        get() = start

    val max: Float
        get() = end

    /**
     * A value picked at random between start and end.
     */
    fun random(): Float = start + (end - start) * kotlin.random.Random.nextFloat()

    override fun toString(): String = "[$start, $end]"
}
