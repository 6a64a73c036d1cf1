/*
 * Rebases the timestamps of weather JSON so that stored current-weather and forecast data look
 * fresh for debugging. Each function computes one millisecond shift and then builds copies of the
 * affected objects with each relevant time moved by that shift. Times are read with
 * TimeUtils.parseTime and written back with TimeUtils.formatTime.
 */
package yo.lib.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import app.core.TimeUtils

object DebugWeatherUtil {
    /**
     * The shift is time minus observationTime.value. It is added to downloadTime and
     * updateTime.value, while observationTime itself is kept. Example: an observation at 10:00
     * with time at 14:30 gives a 4.5 h shift, so a 10:05 download becomes 14:35. A missing
     * updateTime fails the checkNotNull.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, time: Long): JsonObject {
        // simulate the current weather date time as if current time
        val newDom = json.toMutableMap()
        val expectedTime = time
        val observationTime = JsonHelpers.getString(JsonHelpers.getObject(json, "observationTime"), "value")
        val diff = expectedTime - TimeUtils.parseTime(observationTime)
        val downloadTime = JsonHelpers.getString(json, "downloadTime")
        val downloadStartTime = TimeUtils.parseTime(downloadTime)
        JsonHelpers.putString(newDom, "downloadTime", TimeUtils.formatTime(downloadStartTime + diff))
        val updateTime = JsonHelpers.getObject(json, "updateTime")
        val updateValue = TimeUtils.parseTime(JsonHelpers.getString(updateTime, "value"))
        val newUpdateTime = checkNotNull(updateTime).toMutableMap()
        JsonHelpers.putString(newUpdateTime, "value", TimeUtils.formatTime(updateValue + diff))
        newDom["updateTime"] = JsonObject(newUpdateTime)
        return JsonObject(newDom)
    }

    /**
     * Returns null for null input. Otherwise one shift, which aligns the first interval's start
     * with the local current time, moves every interval start and finish, downloadTime,
     * intervals.finish and the three update times.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(forecastDom: JsonObject?, hourOffset: Float): JsonObject? {
        if (forecastDom == null) return null
        val newDom = forecastDom.toMutableMap()

// simulate the forecast weather date time as if starting from current time

// intervals
        val intervalsSource = checkNotNull(JsonHelpers.getObject(forecastDom, "intervals"))
        val intervalsDom = intervalsSource.toMutableMap()
        newDom["intervals"] = JsonObject(intervalsDom)
        val intervalArraySource = checkNotNull(JsonHelpers.getArray(intervalsSource, "interval"))

// first interval define the offset
        val firstStart = JsonHelpers.getString(intervalArraySource[0] as JsonObject, "start")
        val firstStartTime = TimeUtils.parseTime(firstStart)
        // Example: with hourOffset 3 the subtracted term is 10800000 ms; the remainder is the gap
        // between the normalized local now and the normalized first start.
        val firstIntervalDelta = (TimeUtils.normalizeTime(TimeUtils.localNow(hourOffset)) - TimeUtils.normalizeTime(firstStartTime) - (hourOffset * 3600000L).toLong())

// intervals
        val intervalArray = intervalArraySource.toMutableList()
        intervalArray.clear()
        JsonHelpers.putArray(intervalsDom, "interval", JsonArray(intervalArray))
        for (i in 0..<intervalArraySource.size) {
            val intervalSource = intervalArraySource[i] as JsonObject
            // Every interval is moved by the same delta, so their lengths and spacing stay the
            // same.
            val intervalValue = TimeUtils.parseTime(JsonHelpers.getString(intervalSource, "start")) + firstIntervalDelta
            val intervalDom = intervalSource.toMutableMap()
            JsonHelpers.putString(intervalDom, "start", TimeUtils.formatTime(intervalValue))
            intervalArray.add(JsonObject(intervalDom))
            val finishText = JsonHelpers.getString(intervalSource, "finish")
            if (finishText != null) {
                val finishValue = TimeUtils.parseTime(finishText) + firstIntervalDelta
                JsonHelpers.putString(intervalDom, "finish", TimeUtils.formatTime(finishValue))
            }
        }

// download time
        val downloadTime = JsonHelpers.getString(forecastDom, "downloadTime")
        val downloadValue = TimeUtils.parseTime(downloadTime)
        JsonHelpers.putString(newDom, "downloadTime", TimeUtils.formatTime(downloadValue + firstIntervalDelta))

// finish
        val finishTime = JsonHelpers.getString(intervalsSource, "finish")
        val finishValue = TimeUtils.parseTime(finishTime)
        JsonHelpers.putString(intervalsDom, "finish", TimeUtils.formatTime(finishValue + firstIntervalDelta))

// update times
        val updateTime = JsonHelpers.getObject(forecastDom, "updateTime")
        val updateValue = TimeUtils.parseTime(JsonHelpers.getString(updateTime, "value"))
        val newUpdateTime = checkNotNull(updateTime).toMutableMap()
        JsonHelpers.putString(newUpdateTime, "value", TimeUtils.formatTime(updateValue + firstIntervalDelta))
        newDom["updateTime"] = JsonObject(newUpdateTime)
        // lastUpdateTime and nextUpdateTime are required like updateTime, and checkNotNull throws
        // if either is absent.
        val lastUpdateTime = JsonHelpers.getObject(forecastDom, "lastUpdateTime")
        val lastUpdateValue = TimeUtils.parseTime(JsonHelpers.getString(lastUpdateTime, "value"))
        val newLastUpdateTime = checkNotNull(lastUpdateTime).toMutableMap()
        JsonHelpers.putString(newLastUpdateTime, "value", TimeUtils.formatTime(lastUpdateValue + firstIntervalDelta))
        newDom["lastUpdateTime"] = JsonObject(newLastUpdateTime)
        val nextUpdateTime = JsonHelpers.getObject(forecastDom, "nextUpdateTime")
        val nextUpdateValue = TimeUtils.parseTime(JsonHelpers.getString(nextUpdateTime, "value"))
        val newNextUpdateTime = checkNotNull(nextUpdateTime).toMutableMap()
        JsonHelpers.putString(newNextUpdateTime, "value", TimeUtils.formatTime(nextUpdateValue + firstIntervalDelta))
        newDom["nextUpdateTime"] = JsonObject(newNextUpdateTime)
        return JsonObject(newDom)
    }
}
