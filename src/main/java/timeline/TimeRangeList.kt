/*
 * Keeps time ranges in insertion order and converts a coordinate to a time using the first range
 * containing it, or -1 when none does.
 */
package timeline

class TimeRangeList {
  private val ranges = ArrayList<TimeRange>()


  fun add(range: TimeRange) {
     ranges.add(range)
  }

  fun valueAt(x: Float): Long {
    val range = find(x, ranges)
    if (range == null) {
      return  -1
    }
    return range.valueAt(x)
  }

  companion object {
    fun find(x: Float, ranges: List<TimeRange>): TimeRange?  {
      for (range in ranges) {
        // Bounds are inclusive, so a shared bound matches the earlier range.
        if (TimeRange.contains(x, range.rangeStart, range.rangeEnd)) {
          return range
        }
      }
     return null
    }
  }

}
