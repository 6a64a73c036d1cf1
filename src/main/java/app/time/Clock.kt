package app.time

/**
 * The device clock.
 */
object Clock {
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
