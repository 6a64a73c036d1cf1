/*
 * Holds one cached weather response for a location and request kind, together with its metadata:
 * download times, expire age, error and station. Every download time passes through
 * correctDownloadTime when set, so a time more than a second in the future is replaced by now.
 * Freshness is derived from the successful download time. isUpdated adds the interval from
 * getNextDownloadIntervalSec to it, while isExpired applies a fixed maximum age per request kind.
 * readJson and toJson round-trip the metadata, and subclasses supply the weather payload through
 * doReadWeatherJson, writeWeatherJson and createCopy.
 */
package yo.lib.mp.model.weather.cache

import json.asJsonObject
import app.core.CrashReporter
import app.core.RsErrorJson
import app.core.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelpers

/**
 *  Represents an entry in a weather cache.
**/
abstract class WeatherCacheRecord(
        var locationId: String,
        var requestId: String,
        val providerId: String
) {
    companion object {
        protected const val KEY_WEATHER = "weather"
        private const val KEY_LOCATION_ID = "locationId"
        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"
        private const val KEY_DOWNLOAD_TIME = "downloadTime"
        private const val KEY_EXPIRE_AGE_SEC = "expireAgeSec"
        private const val KEY_ERROR = "error"
        private const val KEY_STATION_ID = "stationId"

        private const val DEFAULT_LOCATION_ID = ""
        private const val DEFAULT_REQUEST_ID = ""

        /**
         * Download interval used when the expire age is not set.
         * A known expire age is padded by HTTP_CACHE_CAP_SEC.
         * Current weather expires after 1 hour, the forecast after 8 hours.
         */
        private const val DEFAULT_DOWNLOAD_INTERVAL_SEC = 1800
        /**
         * Added to a known expire age, so with expireAgeSec 600 the next download waits 665
         * seconds.
         */
        private const val HTTP_CACHE_CAP_SEC = 65
        private const val CURRENT_WEATHER_AGE_EXPIRED_MS = 60 * 60 * 1000L
        private const val FORECAST_WEATHER_AGE_EXPIRED_MS = 8 * 60 * 60 * 1000L

        /**
         * A null record gives null; otherwise the instance clone() result is cast back to
         * WeatherCacheRecord.
         */
        fun clone(record: WeatherCacheRecord?): WeatherCacheRecord? {
            return record?.clone() as WeatherCacheRecord?
        }

        @JvmStatic
        fun downloadTimeToString(time: Long): String {
            return TimeUtils.formatTime(time)
        }
    }
    private var downloadTime: String? = null

    /**
     * Time of last successful download as text. Null if not downloaded yet.
     */
    private var successfulDownloadTime: String? = null

    /**
     * Expire age in seconds, -1 means not set
     */
    @JvmField
    var expireAgeSec: Int = 0

    @JvmField
    var stationId: String? = null
    /**
     * Neither clone nor writeMeta touches this field, so it is not kept across copies or JSON.
     */
    var sourceProviderId: String? = null

    @JvmField
    var error: RsError? = null

    /**
     * Clones keep the default false, because clone does not copy this field.
     */
    @JvmField
    var isSavePending = false

    /**
     *  Whether weather data is present. When false, only the metadata is written to JSON.
     */
    @JvmField
    var isWeatherLoaded = false

    /**
     * If the download time is more than a second ahead of now, correct it to now.
     * Otherwise, return original time
     */
    private fun correctDownloadTime(value: String?): String? {
        // A null or empty value is returned unchanged, and a time up to one second ahead is also
        // kept. For example, now+500 ms stays, but now+5000 ms becomes the formatted now.
        val now = TimeUtils.nowGmt()
        val downloadTime = if (value == null || value.equals("")) 0L else TimeUtils.parseTime(value)
        return if (downloadTime != 0L && downloadTime > now + 1000) TimeUtils.formatTime(now) else value
    }

    private fun setDownloadTime(value: String?) {
        downloadTime = correctDownloadTime(value)
    }

    private fun setSuccessfulDownloadTime(value: String?) {
        successfulDownloadTime = correctDownloadTime(value)
    }

    /**
     * Clones this without copying isSavePending
     */
    open fun clone(): Any {
        // createCopy supplies the subclass instance. The times are copied through the private
        // setters, so they are checked against the current clock again.
        val result = createCopy()
        result.setDownloadTime(downloadTime)
        result.setSuccessfulDownloadTime(successfulDownloadTime)
        result.expireAgeSec = expireAgeSec
        result.error = error
        result.stationId = stationId
        result.isWeatherLoaded = isWeatherLoaded
        return result
    }

    fun getDownloadTime(): String? {
        return this.downloadTime
    }


    fun setDownloadTime(value: Long) {
        // The Long overload formats the millisecond time to text and then applies the same
        // future-time correction as loaded values.
        val text = Companion.downloadTimeToString(value)
        setDownloadTime(text)
    }

    /**
     * Returns GMT time of next download in milliseconds, or 0 if never downloaded
     */
    private fun getNextDownloadGmt(): Long {
        // Without a successful download there is no base time, so 0 is returned.
        val gmt = successfulDownloadTime ?: return 0L
        // With expireAgeSec 0 this is (0+65)*1000 = 65000 ms; with -1 it is 1800*1000 = 1800000
        // ms.
        val downloadInterval = (getNextDownloadIntervalSec() * 1000).toLong()
        return TimeUtils.parseTime(gmt) + downloadInterval
    }

    fun setSuccessfulDownloadTime(successfulDownloadGmtString: Long) {
        val text = Companion.downloadTimeToString(successfulDownloadGmtString)
        setSuccessfulDownloadTime(text)
    }

    fun getDownloadTimeAsDate(): Long {
        // Null or empty text maps to 0 instead of being parsed.
        return if (downloadTime == null || downloadTime.equals("")) 0 else TimeUtils.parseTime(downloadTime!!)
    }

    private fun getSuccessfulDownloadTimeAsDate(): Long {
        return if (successfulDownloadTime == null || successfulDownloadTime.equals("")) 0 else TimeUtils.parseTime(successfulDownloadTime!!)
    }

    /**
     * Seconds until the next download, derived from expireAgeSec.
     */
    fun getNextDownloadIntervalSec(): Long {
        // -1 selects the fixed 1800-second interval. Any other value, including 0, gets the
        // 65-second pad.
        if (expireAgeSec == -1) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        val expireAgeSec = expireAgeSec.toLong()
        if (expireAgeSec == -1L) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        return expireAgeSec + HTTP_CACHE_CAP_SEC
    }

    /**
     * Returns false if it is the time to do this download request
     */
    fun isUpdated(): Boolean {
        val expireTimeGmt = getNextDownloadGmt()
        // If TimeUtils treats the time as unset, the record reports not updated, so the download
        // is due.
        if (TimeUtils.isUnset(expireTimeGmt)) return false

        // The record counts as updated until now passes the next-download time; equality still
        // counts as updated.
        val isUpdated = TimeUtils.nowGmt() <= expireTimeGmt
        return isUpdated
    }

    val isExpired: Boolean
        get() {
            val now = TimeUtils.nowGmt()
            val time = getSuccessfulDownloadTimeAsDate()
            // A record with no successful download time counts as expired.
            if (time == 0L) return true
            val diff = now - time
            // Only current and forecast have a maximum age, and any other requestId throws here.
            // Example: current weather downloaded 90 minutes ago gives 5400000 > 3600000, so it is
            // expired.
            val maxAge = when(requestId) {
                "current" -> CURRENT_WEATHER_AGE_EXPIRED_MS
                "forecast" -> FORECAST_WEATHER_AGE_EXPIRED_MS
                else -> throw IllegalStateException("Unexpected requestId=${requestId}")
            }
            return diff > maxAge
        }

    fun readJson(json: JsonObject?) {
        // locationId and requestId are assigned before validation. An unknown requestId therefore
        // still replaces the field, and the early return leaves the remaining fields as they were.
        locationId = JsonHelpers.getStringOrDefault(json, KEY_LOCATION_ID, DEFAULT_LOCATION_ID)
        requestId = JsonHelpers.getStringOrDefault(json, KEY_REQUEST_ID, DEFAULT_REQUEST_ID)
        val isRequestKnown = "current" == requestId ||
                "forecast" == requestId ||
                "nowcasting" == requestId
        if (!isRequestKnown) {
            CrashReporter.setStringKey("requestId", requestId)
            CrashReporter.recordException(IllegalStateException("unexpected requestId"))
            return
        }

        // Weather is read only when present, and isWeatherLoaded mirrors that, so toJson writes a
        // payload back only if one was read.
        var weatherJson = (if (json == null) null else json.get(KEY_WEATHER))?.asJsonObject()
        // Fall back to the "weatherModel" key
        if (weatherJson == null) weatherJson = if (json == null) null else json.get("weatherModel")?.asJsonObject()
        isWeatherLoaded = weatherJson != null
        if (weatherJson != null) doReadWeatherJson(weatherJson)

        // Stored times also pass through the future-time correction on load.
        setSuccessfulDownloadTime(JsonHelpers.getString(json, KEY_SUCCESSFUL_DOWNLOAD_TIME))
        setDownloadTime(JsonHelpers.getString(json, KEY_DOWNLOAD_TIME))
        // A missing expire age reads as 0, which gives the padded 65-second interval rather than
        // the -1 default.
        expireAgeSec = JsonHelpers.getIntOrDefault(json, KEY_EXPIRE_AGE_SEC, 0)
        val errorJson = JsonHelpers.getObject(json, KEY_ERROR)
        // error is replaced only when the JSON has one, so an earlier error on this record stays
        // when the key is absent.
        if (errorJson != null) {
            error = RsErrorJson.fromJson(errorJson)
        }
        stationId = JsonHelpers.getString(json, KEY_STATION_ID)
    }

    /**
     * Fills only the weather payload, leaving the metadata and isWeatherLoaded untouched.
     */
    fun readWeatherJson(json: JsonObject?) {
        doReadWeatherJson(json)
    }

    protected abstract fun doReadWeatherJson(json: JsonObject?)

    private fun writeJson(jsonObject: MutableMap<String, JsonElement>) {
        // The payload is nested under the weather key, and the metadata keys sit at the top level
        // beside it.
        if (isWeatherLoaded) {
            val jsonWeather = LinkedHashMap<String , JsonElement>()
            writeWeatherJson(jsonWeather)
            jsonObject.put(KEY_WEATHER, JsonObject(jsonWeather))
        }
        writeMeta(jsonObject)
    }

    private fun writeMeta(jsonObject: MutableMap<String, JsonElement>) {
        JsonHelpers.putString(jsonObject, KEY_LOCATION_ID, locationId)
        JsonHelpers.putString(jsonObject, KEY_REQUEST_ID, requestId)
        JsonHelpers.putString(jsonObject, KEY_SUCCESSFUL_DOWNLOAD_TIME, successfulDownloadTime)
        JsonHelpers.putString(jsonObject, KEY_DOWNLOAD_TIME, downloadTime)
        JsonHelpers.putInt(jsonObject, KEY_EXPIRE_AGE_SEC, expireAgeSec)
        val error = error
        // The error key is left out when there is no error.
        if (error != null) {
            val jsonError = LinkedHashMap<String, JsonElement>()
            RsErrorJson.toJson(error, jsonError)
            jsonObject.put(KEY_ERROR, JsonObject(jsonError))
        }
        JsonHelpers.putString(jsonObject, KEY_STATION_ID, stationId)
    }

    abstract fun writeWeatherJson(jsonObject: MutableMap<String, JsonElement>)

    fun toJson(): JsonObject {
        // LinkedHashMap keeps insertion order, so weather, when loaded, comes before the metadata
        // keys.
        val jsonObject = LinkedHashMap<String, JsonElement>()
        writeJson(jsonObject)
        return JsonObject(jsonObject)
    }

    /**
     * clone fills the shared fields on whatever instance this returns.
     */
    protected abstract fun createCopy(): WeatherCacheRecord

    fun interface Callback {
        fun run(record: WeatherCacheRecord?)
    }
}
