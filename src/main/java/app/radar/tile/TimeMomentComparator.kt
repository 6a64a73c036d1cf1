/*
 * Orders time moments by ascending millis, ignoring layer and the now flag.
 */
package app.radar.tile

import java.util.Comparator

class TimeMomentComparator : Comparator<TimeMoment> {
    override fun compare(
        o1: TimeMoment,
        o2: TimeMoment,
    ): Int = compareValues(o1.millis, o2.millis)
}
