/*
 * Computes where the sun and the moon stand in the sky for a GMT time and an observer's latitude
 * and longitude. compute converts the time to days since J2000 and derives both bodies' equatorial
 * coordinates. It turns them into elevation and azimuth, then derives the moon's phase, waxing
 * flag and angle. findSunRiseSet scans one day in ten-minute steps of sunElevation and
 * interpolates where the elevation crosses HORIZON.
 */
package yo.lib.mp.model.location.moment

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Low precision positions of the sun and the moon (about a degree), after the Astronomical
 * Almanac's approximations.
 */
object AstroCalculator {
    private const val RAD = Math.PI / 180
    private const val DAY_MS = 86400000L
    private const val STEP_MS = 600000L

    /**
     * The sun's elevation at rise and set, refraction and disc radius included.
     */
    private const val HORIZON = -0.833

    private class Equatorial(val rightAscension: Double, val declination: Double, val eclipticLongitude: Double)

    /**
     * Milliseconds over the day length give days since 1970. The two constants shift that count so
     * it starts at the J2000 epoch.
     */
    private fun daysSinceJ2000(gmt: Long): Double = gmt / DAY_MS.toDouble() + 2440587.5 - 2451545.0

    /**
     * Kotlin's % keeps the sign of the dividend, so a negative remainder is lifted into [0, 360),
     * e.g. -30 gives -30, then 330.
     */
    private fun normalize(degrees: Double): Double {
        val result = degrees % 360.0
        return if (result < 0) result + 360.0 else result
    }

    /**
     * Angles come in degrees and the result is in radians. The ecliptic longitude is kept in
     * degrees so compute can take the sun-moon elongation from it.
     */
    private fun toEquatorial(longitude: Double, latitude: Double, d: Double): Equatorial {
        val e = (23.439 - 0.00000036 * d) * RAD
        val l = longitude * RAD
        val b = latitude * RAD
        val ra = atan2(sin(l) * cos(e) - tan(b) * sin(e), cos(l))
        val dec = asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(l))
        return Equatorial(ra, dec, longitude)
    }

    private fun sun(d: Double): Equatorial {
        val g = normalize(357.529 + 0.98560028 * d) * RAD
        val q = normalize(280.459 + 0.98564736 * d)
        val longitude = q + 1.915 * sin(g) + 0.020 * sin(2 * g)
        return toEquatorial(longitude, 0.0, d)
    }

    private fun moon(d: Double): Equatorial {
        val l = normalize(218.316 + 13.176396 * d)
        val m = normalize(134.963 + 13.064993 * d) * RAD
        val f = normalize(93.272 + 13.229350 * d) * RAD
        return toEquatorial(l + 6.289 * sin(m), 5.128 * sin(f), d)
    }

    private fun horizontal(body: Equatorial, d: Double, latitude: Double, longitude: Double, into: SunMoonState.Position) {
        // The sidereal time plus the observer's longitude, minus the right ascension, gives the
        // hour angle h. Elevation and azimuth are returned in degrees.
        val siderealTime = (280.16 + 360.9856235 * d) * RAD + longitude * RAD
        val h = siderealTime - body.rightAscension
        val phi = latitude * RAD
        into.elevation = asin(sin(phi) * sin(body.declination) + cos(phi) * cos(body.declination) * cos(h)) / RAD
        // Adding 180 turns the south-based angle the formula yields into one counted from north.
        into.azimuth = normalize(atan2(sin(h), cos(h) * sin(phi) - tan(body.declination) * cos(phi)) / RAD + 180.0)
    }

    fun compute(gmt: Long, latitude: Double, longitude: Double, state: SunMoonState) {
        val d = daysSinceJ2000(gmt)
        val sun = sun(d)
        val moon = moon(d)
        horizontal(sun, d, latitude, longitude, state.sun)
        horizontal(moon, d, latitude, longitude, state.moon)
        // Phase comes from the elongation: 0° gives (1 - 1) / 2 = 0, 90° gives 0.5 and 180° gives
        // 1. Below 180° the moon counts as growing.
        val elongation = normalize(moon.eclipticLongitude - sun.eclipticLongitude)
        state.moonPhase = (1 - cos(elongation * RAD)) / 2
        state.isMoonGrowing = elongation < 180.0
        val deltaRa = sun.rightAscension - moon.rightAscension
        // Built from the difference of the right ascensions and both declinations, in degrees
        // normalized into [0, 360).
        state.moonAngle = normalize(atan2(cos(sun.declination) * sin(deltaRa),
            sin(sun.declination) * cos(moon.declination) - cos(sun.declination) * sin(moon.declination) * cos(deltaRa)) / RAD)
    }

    fun sunElevation(gmt: Long, latitude: Double, longitude: Double): Double {
        val d = daysSinceJ2000(gmt)
        val position = SunMoonState.Position()
        horizontal(sun(d), d, latitude, longitude, position)
        return position.elevation
    }

    /**
     * Sunrise and sunset (GMT) within the day that starts at [dayStartGmt]; 0 where the sun does
     * not rise or set that day.
     */
    fun findSunRiseSet(dayStartGmt: Long, latitude: Double, longitude: Double, into: SunRiseSetTime) {
        into.sunrise = 0L
        into.sunset = 0L
        var time = dayStartGmt
        // The elevation is measured relative to HORIZON, so a sign change marks a rise or a set.
        var elevation = sunElevation(time, latitude, longitude) - HORIZON
        while (time < dayStartGmt + DAY_MS) {
            val next = time + STEP_MS
            val nextElevation = sunElevation(next, latitude, longitude) - HORIZON
            if (elevation < 0 != nextElevation < 0) {
                // Linear interpolation inside the step: values 2 and then -1 give 600000 * 2 / 3,
                // which is 400000 ms after time. Since next is below the horizon, that crossing is
                // a sunset.
                val crossing = time + (STEP_MS * elevation / (elevation - nextElevation)).toLong()
                if (nextElevation >= 0) {
                    // Only the first rise and the first set of the day are kept. On a day with no
                    // crossing both stay 0.
                    if (into.sunrise == 0L) into.sunrise = crossing
                } else if (into.sunset == 0L) {
                    into.sunset = crossing
                }
            }
            time = next
            elevation = nextElevation
        }
    }
}
