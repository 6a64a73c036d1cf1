/*
 * Holds a cached forecast as a chain of WeatherInterval objects parsed from provider JSON, and
 * writes it back in the same shape. Both readForecastJson and readNowcastingJson go through
 * readWeatherJsonImpl, which builds each interval with requestForecastIntervalFromNode, links it
 * to the one before and takes each end from the following start; the last end comes from a
 * "finish" field. Interval objects are drawn from a pooled list indexed by a tail counter.
 * writeWeatherJson emits provider, link, update time, the interval array with its finish string,
 * and url.
 */
package yo.lib.mp.model.weather.cache

import json.asJsonPrimitiveOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.json.JsonHelpers
import app.time.DateRange
import app.core.TimeUtils.isUnset
import app.core.TimeUtils.parseTime
import app.core.TimeUtils.formatTimestamp as toDisplayTime
import app.core.TimeUtils.formatTime as toIsoTime
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoValue

class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String) :
    WeatherCacheRecord(locationId, requestId, providerId) {

    /**
     * Replaced by readWeatherJsonImpl only when at least one interval survives parsing.
     */
    var intervals: List<WeatherInterval> = ArrayList()
    var link: WeatherLink? = null
    private var myUpdateTime: YoDate? = null
    /**
     * Parsed from finishDateString; stays 0 until a read gets past the start and end check.
     */
    var finish: Long = 0L
    /**
     * Kept as the raw string so writeWeatherJson and pointsToJsonList can emit it unchanged.
     */
    private var finishDateString: String? = null
    var url: String? = null
    private var timeRange: DateRange? = null
    /**
     * Entries of myForecastIntervalCache below this index have already been handed out by
     * requestForecastInterval.
     */
    private var myForecastPointCacheTail = 0
    private var myForecastIntervalCache = ArrayList<WeatherInterval>()

    /**
     * Only the last entry gets a "finish" key, because on reading every other interval's end is
     * taken from the next interval's start.
     */
    private fun pointsToJsonList(into: MutableList<JsonElement>) {
        val n = intervals.size
        for (i in 0 until n) {
            val interval = intervals[i]
            val json = LinkedHashMap<String, JsonElement>()
            JsonHelpers.putString(json, "start", toIsoTime(interval.start))
            interval.weather.writeJson(json)
            if (i == n - 1) {
                JsonHelpers.putString(json, "finish", finishDateString)
            }
            into.add(JsonObject(json))
        }
    }

    /**
     * Hands out the pooled interval at the tail with its next link cleared, so no old chain
     * carries over, or grows the pool when it is used up; either way the tail moves one step.
     */
    private fun requestForecastInterval(): WeatherInterval {
        val result = if (myForecastPointCacheTail < myForecastIntervalCache.size) {
            myForecastIntervalCache[myForecastPointCacheTail].apply { next = null }
        } else {
            WeatherInterval().also { myForecastIntervalCache.add(it) }
        }
        myForecastPointCacheTail++
        return result
    }

    private fun requestForecastIntervalFromNode(from: JsonObject): WeatherInterval {
        val result = requestForecastInterval()
        // A node without "start" throws, with the node's JSON in the message.
        val startTimeString = JsonHelpers.getString(from, "start") ?: throw RuntimeException("start missing, n...\n${JsonHelpers.toJsonString(from)}")
        result.start = parseTime(startTimeString)
        result.weather.readJson(from)
        // If sky/precipitation/amount/value is present and not NaN, it is stored as the rate, and
        // an intensity is mapped from it only when readJson left intensity null.
        val precipitation = JsonHelpers.getObject(from, "sky/precipitation")

        if (precipitation != null) {
            var amount = JsonHelpers.getObject(precipitation, "amount")
            if (amount != null && JsonHelpers.getString(amount, "value") != null) {
                val rate = JsonHelpers.getFloat(amount, "value")
                if (!rate.isNaN()) {
                    if (result.weather.sky.precipitation.intensity == null) {
                        result.weather.sky.precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate)
                    }
                    result.weather.sky.precipitation.rate = rate
                }
            }
        }
        // Called after the precipitation fields are filled in, so it sees them.
        result.weather.apply()
        return result
    }

    /**
     * The request JSON gives url, provider, link and update time, and the response JSON gives the
     * intervals. A null request returns before anything changes; a missing interval array returns
     * after those metadata fields are already set.
     */
    private fun readWeatherJsonImpl(requestJson: JsonObject?, responseJson: JsonObject?) {
        if (requestJson == null) return
        url = requestJson["url"]?.asJsonPrimitiveOrNull()?.content
        sourceProviderId = JsonHelpers.getString(JsonHelpers.getObject(requestJson, "provider"), "id")
        with(JsonHelpers.getObject(requestJson, "link")) {
            link = WeatherLink().apply { readJson(this@with) }
        }
        myUpdateTime = YoDate().apply { reflectJson(JsonHelpers.getObject(requestJson, "updateTime")) }
        val intervalRootNode = JsonHelpers.getObject(responseJson, "intervals")
        val intervalNodes = JsonHelpers.getArray(intervalRootNode, "interval") ?: return
        val forecast = ArrayList<WeatherInterval>()
        var last: WeatherInterval? = null
        var intervalNode: JsonObject? = null
        var i = 0
        val n = intervalNodes.size
        while (i < n) {
            intervalNode = intervalNodes[i] as JsonObject
            // skip intervals marked as unknown
            if (JsonHelpers.getString(intervalNode, "unknown") != null) {
                i++
                continue
            }
            val interval = requestForecastIntervalFromNode(intervalNode)
            interval.requestId = requestId
            // Each kept interval is stamped with this record's request id and update time, 0 when
            // no update time was read.
            interval.updateTime = myUpdateTime?.value ?: 0L
            // skip intervals with invalid start time
            if (isUnset(interval.start)) {
                i++
                continue
            }
            if (last != null) {
                // Gaps over 86,400,000 ms (24 h) between starts are reported but the interval is
                // still kept; provider "owm" is exempt.
                if (interval.start - last.start > 24 * 60 * 60 * 1000 && providerId != "owm") {
                    CrashReporter.setStringKey("url", url)
                    CrashReporter.setStringKey("interval.start", toDisplayTime(interval.start))
                    CrashReporter.setStringKey("prevInterval.start", toDisplayTime(last.start))
                    CrashReporter.setStringKey("location", locationId)
                    CrashReporter.setStringKey("provider", providerId)
                    CrashReporter.recordException(IllegalStateException("unexpectedly long interval"))
                }
                // Each interval ends where the next one starts: starts of 10:00 and then 13:00
                // give the first an end of 13:00.
                last.end = interval.start
                if (last.end < last.start) {
                    // the previous interval ends before it starts, drop it
                    forecast.remove(last)
                    // The report carries the full request JSON and the loop index i of the current
                    // node.
                    CrashReporter.setStringKey("url", url)
                    CrashReporter.setStringKey("json", JsonHelpers.toJsonString(requestJson))
                    CrashReporter.setIntKey("index", i)
                    CrashReporter.setStringKey("provider", providerId)
                    CrashReporter.setStringKey("from", toDisplayTime(last.start))
                    CrashReporter.setStringKey("to", toDisplayTime(last.end))
                    CrashReporter.recordException(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                }
                last.next = interval
            }
            last = interval
            forecast.add(interval)
            i++
        }
        // intervalNode is null only when the array was empty; otherwise it is the last array
        // element visited, which may be one skipped as unknown.
        if (intervalNode == null || forecast.isEmpty()) return
        // At least one interval was kept, so forecast is not empty here.
        val first = forecast[0]
        if (last != null) {
            // The final interval's end comes from the "finish" field of that last visited node.
            last.end = parseTime(JsonHelpers.getString(intervalNode, "finish"))
        } else {
            last = first
        }
        intervals = forecast

        // When either bound is unset, intervals is already replaced but timeRange, finish and
        // isWeatherLoaded keep their earlier values.
        if (isUnset(first.start) || isUnset(last.end)) {
            Logger.severe("ForecastWeather.update(), start or end time is missing")
            return
        }
        timeRange = DateRange(first.start, last.end)
        // Read from the intervals root object, not from the individual interval node used for the
        // last end.
        finishDateString = JsonHelpers.getString(intervalRootNode, "finish")
        finish = parseTime(finishDateString)

        isWeatherLoaded = true
    }

    /**
     * The lists are copied into new ArrayLists and timeRange is rebuilt, while link, myUpdateTime
     * and the interval objects themselves are shared with the source.
     */
    override fun createCopy(): WeatherCacheRecord {
        val result = ForecastWeatherRecord(locationId, requestId, providerId)
        result.intervals = ArrayList(intervals)
        result.sourceProviderId = sourceProviderId
        result.link = link
        result.myUpdateTime = myUpdateTime
        result.finish = finish
        result.timeRange = timeRange?.let { DateRange(it.start, it.end) }
        result.myForecastPointCacheTail = myForecastPointCacheTail
        result.myForecastIntervalCache = ArrayList(myForecastIntervalCache)
        result.finishDateString = finishDateString
        result.url = url
        return result
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        readForecastJson(json)
    }

    /**
     * Returns 0 when no update time has been read.
     */
    val updateTime: Long get() = myUpdateTime?.value ?: 0L

    fun readForecastJson(json: JsonObject?) {
        readWeatherJsonImpl(json, json)
    }

    fun readNowcastingJson(requestJson: JsonObject?, responseJson: JsonObject?) {
        // When no separate response is given, the intervals are read from the request JSON.
        readWeatherJsonImpl(requestJson, responseJson ?: requestJson)
    }

    override fun toString(): String {
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, hasWeather=${intervals.isNotEmpty()}"
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        // Writes providerId, not sourceProviderId, under provider/id.
        JsonHelpers.putObject(map, "provider", YoValue(providerId, "id").toJsonObject())
        link?.let { JsonHelpers.putObject(map, "link", it.toJsonObject()) }
        myUpdateTime?.let { JsonHelpers.putObject(map, "updateTime", it.toJsonObject()) }
        // The layout below, an intervals object holding an interval array and a finish string,
        // matches what readWeatherJsonImpl reads back.
        JsonHelpers.putString(map, "format", "intervals")
        val pointNodes = ArrayList<JsonElement>()
        pointsToJsonList(pointNodes)
        val intervalsJson = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putArray(intervalsJson, "interval", JsonArray(pointNodes))
        JsonHelpers.putString(intervalsJson, "finish", finishDateString)
        JsonHelpers.putObject(map, "intervals", JsonObject(intervalsJson))
        JsonHelpers.putString(map, "url", url)
    }
}
