/*
 * Wraps kotlin.random.Random in static helpers; several names share one implementation, so each
 * kind of draw behaves the same whatever name is called. Int and long upper bounds are made
 * inclusive by passing to + 1 as Random's exclusive end. Floats scale nextFloat, which lies in [0,
 * 1), across the span.
 */
package util

import app.core.FloatRange
import kotlin.random.Random

/**
 * Random picks: ints include both bounds, floats go from the lower bound up to the upper one.
 */
object RandomUtils {
    /**
     * randomInt(1, 3) calls nextInt(1, 4), giving 1, 2 or 3; a from above to makes Random throw.
     */
    @JvmStatic
    fun randomInt(from: Int, to: Int): Int = Random.nextInt(from, to + 1)

    @JvmStatic
    fun random(from: Int, to: Int): Int = randomInt(from, to)

    @JvmStatic
    fun nextInt(from: Int, to: Int): Int = randomInt(from, to)

    @JvmStatic
    fun randomLong(from: Long, to: Long): Long = Random.nextLong(from, to + 1)

    /**
     * From 2 to 4, a draw of 0.5 gives 3. Reversed bounds draw between them instead of throwing.
     */
    @JvmStatic
    fun randomFloat(from: Float, to: Float): Float = from + (to - from) * Random.nextFloat()

    @JvmStatic
    fun random(from: Float, to: Float): Float = randomFloat(from, to)

    @JvmStatic
    fun range(from: Float, to: Float): Float = randomFloat(from, to)

    @JvmStatic
    fun nextFloat(from: Float, to: Float): Float = randomFloat(from, to)

    @JvmStatic
    fun inRange(range: FloatRange): Float = randomFloat(range.start, range.end)

    @JvmStatic
    fun randomInRange(range: FloatRange): Float = inRange(range)

    /**
     * A random index of the list; -1 for an empty one.
     */
    @JvmStatic
    fun index(list: List<*>): Int = if (list.isEmpty()) -1 else Random.nextInt(list.size)

    /**
     * An empty list or array throws, as Random.nextInt(0) does; index returns -1 instead.
     */
    @JvmStatic
    fun <T> pickRandom(list: List<T>): T = list[Random.nextInt(list.size)]

    @JvmStatic
    fun <T> pickRandom(array: Array<T>): T = array[Random.nextInt(array.size)]

    @JvmStatic
    fun <T> randomElement(array: Array<T>): T = pickRandom(array)

    @JvmStatic
    fun <T> randomElement(list: List<T>): T = pickRandom(list)

    @JvmStatic
    fun randomElement(array: IntArray): Int = array[Random.nextInt(array.size)]
}
