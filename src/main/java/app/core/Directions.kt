package app.core

/**
 * An actor's heading: 1 left, 2 right (Actor.DIRECTION_LEFT, DIRECTION_RIGHT).
 */
object Directions {
    /**
     * The other heading: left for right and right for left.
     */
    @JvmStatic
    fun reverse(direction: Int): Int = if (direction == 1) 2 else 1

    /**
     * The sign of x motion along the heading: -1 left, 1 right.
     */
    @JvmStatic
    fun toSign(direction: Int): Int = if (direction == 1) -1 else 1
}
