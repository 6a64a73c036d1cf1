/*
 * Keeps the lowest and highest temperature seen, each with its time, and updates them in place as
 * samples arrive.
 */
package yo.lib.mp.model.location.weather

import app.time.TimedValue
import app.core.TimeUtils

class TemperaturePointRange(
    @JvmField var min: TimedValue?,
    @JvmField var max: TimedValue?
) {

    /**
     * NaN samples are skipped. The first sample creates separate objects for min and max.
     * Comparisons are strict, so ties keep the earlier time. Example: expand(10, 5f) then
     * expand(20, 3f) gives min (20, 3) and max (10, 5).
     */
    fun expand(a: Long, b: Float) {
        if (b.isNaN()) return
        val _min = min
        if (_min != null) {
            if (b < _min.number) {
                _min.time = a
                _min.number = b
            }
        } else min = TimedValue(a, b)

        val _max = max
        if (_max != null) {
            if (b > _max.number) {
                _max.time = a
                _max.number = b
            }
        } else max = TimedValue(a, b)
    }

    /**
     * Converts both stored times in place from GMT, using f as the offset passed to gmtToLocal.
     */
    fun toLocalTime(f: Float) {
        min?.let { it.time = TimeUtils.gmtToLocal(it.time, f) }
        // If min and max are the same instance, its time is already converted, so it is not
        // shifted twice.
        if (min !== max) {
            max?.let { it.time = TimeUtils.gmtToLocal(it.time, f) }
        }
    }

    override fun toString(): String {
        return "min...\n$min\nmax....\n$max"
    }
}
