/*
 * Maps positions in a float coordinate range linearly onto the time span between two moments. All
 * four fields must be set before valueAt, which throws when either moment is null.
 */
package timeline

import app.radar.tile.TimeMoment
import kotlin.math.roundToInt

class TimeRange {
    var rangeStart: Float = 0f
    var rangeEnd: Float = 0f
    var startValue: TimeMoment? = null
    var endValue: TimeMoment? = null


    fun valueAt(x: Float): Long {
        // Position of x inside the range in percent, mapped linearly onto the time span
        val at = (((x - rangeStart) / (rangeEnd - rangeStart)) * 100).roundToInt()
        val start = checkNotNull(startValue)
        val end = checkNotNull(endValue)
        // The offset is rounded to whole percent: range 0..200, x 50 gives 25, and moments
        // 1000..5000 give 4000 * 25 / 100 + 1000 = 2000.
        return (end.millis  - start.millis)  * at / 100L + start.millis
    }

    fun overlaps(start: Float, end: Float): Boolean {
        return contains(start, this.rangeStart, this.rangeEnd) || contains(end, this.rangeStart, this.rangeEnd)
    }

    override fun toString(): String {
        return "[" + this.rangeStart + ", " + this.rangeEnd + ", " + this.startValue?.label + ", " + this.endValue?.label + "]"
    }

    companion object {
        fun contains(value: Float, start: Float, end: Float): Boolean {
            return start <= value && value <= end
        }
    }
}
