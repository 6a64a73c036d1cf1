/*
 * Checks twelve-hour output of TimeFormat.formatTime for times given in milliseconds since
 * midnight.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatTest {
    @Test
    fun twelveHourTimeMarksAfternoonWithPm() {
        val format = TimeFormat()
        format.hourPattern = "h"
        assertEquals("9:30 am", format.formatTime(9 * 3_600_000L + 30 * 60_000L, false, true))
        // 15 h + 30 min = 55800000 ms, shown as 3:30 pm.
        assertEquals("3:30 pm", format.formatTime(15 * 3_600_000L + 30 * 60_000L, false, true))
    }
}
