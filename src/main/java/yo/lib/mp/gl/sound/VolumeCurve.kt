package yo.lib.mp.gl.sound

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint

/**
 * The crickets' volume, 0..1, over the sun's altitude in degrees: silent with the sun at the
 * horizon, full from 20 degrees up.
 */
object VolumeCurve {
    private val interpolator = Interpolator(
        arrayOf(
            InterpolatorPoint(0f, 0f),
            InterpolatorPoint(20f, 1f),
        )
    )

    fun toVolume(sunAltitude: Double): Float {
        return interpolator[sunAltitude.toFloat()]
    }
}
