package geo

import yo.lib.mp.model.location.moment.AstroCalculator
import yo.lib.mp.model.location.moment.SunMoonState

/**
 * Where the sun stands over a point of the Earth at the time set by [setTime].
 */
class SunPositionCalculator {
    private var gmt = 0L

    fun setTime(gmt: Long) {
        this.gmt = gmt
    }

    fun calculate(position: EarthPosition): SunMoonState.Position {
        val result = SunMoonState.Position()
        result.elevation = AstroCalculator.sunElevation(gmt, position.latitude.toDouble(), position.longitude.toDouble())
        return result
    }

    fun getSunPosition(position: EarthPosition): SunMoonState.Position = calculate(position)
}
