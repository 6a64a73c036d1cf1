package physics

import kotlin.math.sign

/**
 * The push of the wind on a hanging thing: it grows with the square of the wind speed (m/s),
 * keeps the wind's direction, and scales by the thing's exposure (factor). 8 m/s with factor 3
 * gives 3.
 */
object WindForce {
    @JvmStatic
    fun compute(windSpeed: Float, factor: Float): Float {
        return windSpeed.sign * windSpeed * windSpeed * factor / 64f
    }
}
