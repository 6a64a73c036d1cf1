package time

/**
 * From hour (local, 0..24) on, a fire schedule reads value ("ok" while it burns).
 */
class FireMonitorEntry(@JvmField val hour: Float, @JvmField val value: String)
