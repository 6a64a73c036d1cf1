package rs.lib.mp.interpolator

/**
 * One key of an Interpolator: at x the output is value.
 */
class InterpolatorPoint(@JvmField val x: Float, @JvmField val value: Float)
