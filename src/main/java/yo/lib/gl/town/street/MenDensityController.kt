/*
 * Gives the street crowd density for the current local hour from a fixed daily curve, unless a
 * debug value is set.
 */
package yo.lib.gl.town.street

import app.observable.LandscapeContext
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint

class MenDensityController(val context: LandscapeContext) {
    var debugDensity = Float.NaN

    fun findCurrentDensity(): Float {
        // Any non-NaN debugDensity wins; NaN, the default, means the curve is used.
        if (!java.lang.Float.isNaN(debugDensity)) {
            return debugDensity
        }
        val c = context
        val localRealHour = c.moment.getLocalRealHour()
        return ourDensityInterpolator[localRealHour]
    }

    companion object {
        /**
         * Keys are hours and values are densities: peaks of 1 at 8–9 and 18–19, and about 0.083 at
         * midnight.
         */
        private val ourDensityInterpolator = Interpolator(arrayOf(
            InterpolatorPoint(0f, 0.083333336f),
            InterpolatorPoint(7f, 0.33333334f),
            InterpolatorPoint(8f, 1f),
            InterpolatorPoint(9f, 1f),
            InterpolatorPoint(10f, 0.5833333f),
            InterpolatorPoint(17f, 0.5833333f),
            InterpolatorPoint(18f, 1f),
            InterpolatorPoint(19f, 1f),
            InterpolatorPoint(21f, 0.75f),
            InterpolatorPoint(22f, 0.41666666f),
            InterpolatorPoint(23f, 0.16666667f)
        ))
    }
}
