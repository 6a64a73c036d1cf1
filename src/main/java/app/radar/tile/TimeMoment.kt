/*
 * One radar time step in epoch milliseconds, with its layer, a now flag and a formatted label.
 * Equality compares millis only. Comparing with anything that is not a TimeMoment, null included,
 * throws.
 */
package app.radar.tile

import app.core.TimeUtils

class TimeMoment constructor(
    val millis: Long,
    @JvmField val api: RadarLayer = RadarLayer.FORECA_PRECIP_FORECAST,
    @JvmField var isNow: Boolean = false
) {
    /**
     * Formatted once at construction; a null from formatTime throws.
     */
    val label: String = TimeUtils.formatTime(millis) ?: throw IllegalStateException("Required value was null.")

    override fun equals(other: Any?): Boolean {
        if (other !is TimeMoment) throw IllegalStateException("Check failed.")
        if (millis != other.millis) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Keeps the low 32 bits of millis; equal millis still give equal hashes.
        return millis.toInt()
    }

    override fun toString(): String {
        return "$label, isNow=$isNow"
    }
}
