/*
 * Spot-checks AstroCalculator: sunrise and sunset against expected times with a 10-minute
 * tolerance, the case where the sun never rises, and the moon phase at a full and a new moon. It
 * also checks how DateFormat2 parses and formats time zones.
 */
package yo.lib.mp.model.location.moment

import app.time.DateFormat2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class AstroCalculatorTest {
    private val minuteMs = 60000L

    @Test
    fun sunRisesAndSetsAtTheEquinoxTimesOfOxford() {
        val time = SunRiseSetTime()
        val day = Instant.parse("2026-03-20T00:00:00Z").toEpochMilli()
        // Takes the start of the day in GMT milliseconds, then latitude and longitude in degrees,
        // and writes the results into the SunRiseSetTime passed in.
        AstroCalculator.findSunRiseSet(day, 51.75, -1.26, time)
        assertEquals(Instant.parse("2026-03-20T06:05:00Z").toEpochMilli().toDouble(), time.sunrise.toDouble(), 10.0 * minuteMs)
        assertEquals(Instant.parse("2026-03-20T18:15:00Z").toEpochMilli().toDouble(), time.sunset.toDouble(), 10.0 * minuteMs)
    }

    @Test
    fun polarNightHasNeitherSunriseNorSunset() {
        val time = SunRiseSetTime()
        AstroCalculator.findSunRiseSet(Instant.parse("2026-12-21T00:00:00Z").toEpochMilli(), 78.2, 15.6, time)
        // When the sun never rises, both times stay 0 instead of holding a timestamp.
        assertEquals(0L, time.sunrise)
        assertEquals(0L, time.sunset)
    }

    @Test
    fun fullMoonIsLitAndNewMoonIsDark() {
        val state = SunMoonState()
        AstroCalculator.compute(Instant.parse("2026-01-03T10:03:00Z").toEpochMilli(), 0.0, 0.0, state)
        // moonPhase is near 1 at the full moon and near 0 at the new moon, checked with a margin
        // of 0.03 each side.
        assertTrue(state.moonPhase > 0.97)
        AstroCalculator.compute(Instant.parse("2026-01-18T19:52:00Z").toEpochMilli(), 0.0, 0.0, state)
        assertTrue(state.moonPhase < 0.03)
    }

    @Test
    fun timeZonesReadWithOrWithoutSignAndWriteBack() {
        // Offsets are read as float hours, so "-05:30" gives -5.5; text that is not an offset
        // gives NaN instead of throwing.
        assertEquals(1f, DateFormat2.parseTimeZone("01:00"), 0f)
        assertEquals(-5.5f, DateFormat2.parseTimeZone("-05:30"), 0f)
        assertTrue(DateFormat2.parseTimeZone("UTC").isNaN())
        assertEquals("+05:45", DateFormat2.formatTimeZone(DateFormat2.parseTimeZone("+05:45")))
    }
}
