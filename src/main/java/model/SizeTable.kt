package model

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint

/**
 * The sun crown's size over the sun's elevation in degrees: largest at the horizon, 1 from 30
 * degrees up.
 */
class SizeTable {
    private val interpolator = Interpolator(
        arrayOf(
            InterpolatorPoint(-2f, 1.5f),
            InterpolatorPoint(0f, 1.4f),
            InterpolatorPoint(10f, 1.15f),
            InterpolatorPoint(30f, 1f),
        )
    )

    fun get(elevation: Float): Float {
        return interpolator[elevation]
    }
}
