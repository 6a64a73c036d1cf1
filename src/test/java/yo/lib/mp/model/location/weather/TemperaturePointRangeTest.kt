package yo.lib.mp.model.location.weather

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The time bar places a day's forecast low and high at their local times: both are shifted by the
 * location's time zone, also when the high comes as many hours after the low as the zone is ahead.
 */
class TemperaturePointRangeTest {
    @Test
    fun lowAndHighBothTakeTheLocalTime() {
        val hour = 3_600_000L
        val low = 1_700_000_000_000L
        val range = TemperaturePointRange(null, null)
        range.expand(low, 2f)
        range.expand(low + 9 * hour, 11f)
        // Tokyo, GMT+9
        range.toLocalTime(9f)
        assertEquals(low + 9 * hour, range.min!!.time)
        assertEquals(low + 18 * hour, range.max!!.time)
    }
}
