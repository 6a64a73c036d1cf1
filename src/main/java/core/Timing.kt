package core

/**
 * The animations' time scale: their timers run scale times slower than real time (1 = real time).
 */
object Timing {
    @JvmField
    var scale = 1f
}
