/*
 * Exercises TimeUtils' static helpers on fixed instants: day start, day counts, hour of day and
 * month, moving between GMT and local time, formatting and parsing, and the fake clock.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeUtilsTest {

    @Test
    fun dayStartAndDaysAcrossMidnight() {
        val t = TimeUtils.date(2024, 3, 1, 23, 30, 0)
        assertEquals(TimeUtils.date(2024, 3, 1), TimeUtils.startOfDay(t))
        // An hour after 23:30 is 00:30 on the next day, one day apart, while 00:10 on the same day
        // is zero days from 23:30.
        assertEquals(1L, TimeUtils.deltaDays(t + TimeUtils.MILLI_SECONDS_IN_HOUR, t))
        assertEquals(0L, TimeUtils.deltaDays(TimeUtils.date(2024, 3, 1, 0, 10, 0), t))
        assertEquals(23.5f, TimeUtils.getHoursOfDay(t), 0.001f)
        // A date built with month 3 reads back as 2, so date takes months from 1 while getMonth
        // counts from 0.
        assertEquals(2, TimeUtils.getMonth(t))
    }

    @Test
    fun localTimeMovesByTheZoneHours() {
        val gmt = TimeUtils.date(2024, 3, 1, 22, 0, 0)
        // 22:00 GMT plus 5.5 hours is 03:30 on the next day, and localToGmt takes the same 5.5
        // hours back.
        val local = TimeUtils.gmtToLocal(gmt, 5.5f)
        assertEquals(TimeUtils.date(2024, 3, 2, 3, 30, 0), local)
        assertEquals(gmt, TimeUtils.localToGmt(local, 5.5f))
    }

    @Test
    fun formattedTimeReadsBackAndBadTextIsUnset() {
        val t = TimeUtils.date(2021, 7, 23, 6, 4, 5)
        assertEquals("2021-07-23T06:04:05", TimeUtils.formatTime(t))
        assertEquals(t, TimeUtils.parseTime(TimeUtils.formatGmt(t)))
        assertEquals(t, TimeUtils.parseTime(TimeUtils.formatTimestamp(t)))
        // Text that does not parse gives 0, and null gives a value that isUnset accepts.
        assertEquals(0L, TimeUtils.parseTime("soon"))
        assertEquals(true, TimeUtils.isUnset(TimeUtils.parseTime(null)))
    }

    @Test
    fun debugTimeOverridesTheClock() {
        TimeUtils.setFakeTime(123_000L)
        try {
            assertEquals(123_000L, TimeUtils.nowGmt())
        } finally {
            // Reset in finally so a failing check does not leave the fake time in place for later
            // tests.
            TimeUtils.setFakeTime(0L)
        }
    }
}
