/*
 * Exercises the weather cache records without the network: expiry by request kind, the
 * download-due check driven by expireAgeSec, and reading server-style JSON into a record's
 * weather. record() builds a current-weather record whose last successful download was a given
 * number of minutes ago.
 */
package yo.lib.mp.model.weather.cache

import app.core.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherCacheRecordTest {
    private val minuteMs = 60000L

    private fun record(requestId: String, downloadedMinutesAgo: Long): CurrentWeatherRecord {
        val result = CurrentWeatherRecord("gn:2640729", requestId, "metar")
        // Sets the download time in the past, relative to now in GMT milliseconds.
        result.setSuccessfulDownloadTime(TimeUtils.nowGmt() - downloadedMinutesAgo * minuteMs)
        return result
    }

    @Test
    fun currentWeatherExpiresAfterAnHourAndForecastAfterEight() {
        // The request id picks the limit, not the record class: "current" has expired at 90
        // minutes, while "forecast" lasts until past eight hours.
        assertFalse(record("current", 30).isExpired)
        assertTrue(record("current", 90).isExpired)
        assertFalse(record("forecast", 90).isExpired)
        assertTrue(record("forecast", 9 * 60).isExpired)
        // A record that has never been downloaded counts as expired.
        assertTrue(CurrentWeatherRecord("gn:2640729", "current", "metar").isExpired)
    }

    @Test
    fun downloadIsDueOnceTheServerExpireAgeAndTheHttpCacheCapPass() {
        val fresh = record("current", 5)
        // 600 s is 10 minutes, so a download 5 minutes ago is still updated and one 20 minutes ago
        // is not.
        fresh.expireAgeSec = 600
        assertTrue(fresh.isUpdated())
        val stale = record("current", 20)
        stale.expireAgeSec = 600
        assertFalse(stale.isUpdated())
        // With no server expire age (-1), the next download interval is 1800 s, which is 30
        // minutes.
        assertEquals(1800L, CurrentWeatherRecord("gn:1", "current", "metar").apply { expireAgeSec = -1 }.getNextDownloadIntervalSec())
        // Without a download time, the record is not updated.
        assertFalse(CurrentWeatherRecord("gn:1", "current", "metar").isUpdated())
    }

    @Test
    fun serverWeatherIsReadIntoTheMomentWeather() {
        val record = CurrentWeatherRecord("gn:2640729", "current", "metar")
        record.readWeatherJson(Json.parseToJsonElement("""
            {"temperature": {"value": "12.5"},
             "sky": {"clouds": "overcast", "precipitation": {"mode": "rain", "intensity": "light"}},
             "wind": {"speed": {"value": "0.3"}, "direction": {"value": "270"}},
             "provider": {"id": "metar"},
             "updateTime": {"value": "2026-12-14T03:00:00Z"}}
        """).jsonObject)
        val weather = record.weather
        assertTrue(record.isWeatherLoaded)
        assertTrue(weather.have)
        assertEquals(12.5f, weather.temperature.value, 0f)
        assertTrue(weather.sky.isOvercast)
        assertTrue(weather.sky.precipitation.isRain)
        // A wind speed of 0.3 counts as calm.
        assertTrue(weather.wind.speed.calm)
        // updateTime treats the server's Z time as GMT, so it equals the same time parsed without
        // the suffix.
        assertEquals(TimeUtils.parseTime("2026-12-14T03:00:00"), record.updateTime)
        assertEquals("metar", record.sourceProviderId)
    }

    @Test
    fun aForecastOfUnknownIntervalsOnlyIsReadAsNoWeather() {
        val record = ForecastWeatherRecord("gn:2640729", "forecast", "foreca")
        record.readWeatherJson(Json.parseToJsonElement("""
            {"provider": {"id": "foreca"},
             "intervals": {"interval": [
                 {"start": "2026-12-14T03:00:00Z", "finish": "2026-12-14T06:00:00Z", "unknown": "true"}]}}
        """).jsonObject)
        // An interval marked unknown carries no weather, so a forecast made only of such intervals
        // leaves the record unloaded.
        assertFalse(record.isWeatherLoaded)
    }
}
