package app.landscape.seasonal

/**
 * The hills of the seasonal landscape, nearest first: each one's distance in meters, which is also
 * its parallax distance. The values are ours: neither art nor a description gives them.
 */
object HillHeights {
    fun heights(): FloatArray = floatArrayOf(1000f, 1500f, 2500f)
}
