/*
 * Builds a weather-server query URL from a WeatherRequest and downloads the JSON reply through
 * JsonDownloadTask. createUrl runs in the companion because the URL must exist before the base
 * constructor runs. doStart tells WeatherManager about the start before the base download begins.
 * doFinish lets the base class finish first and then notifies WeatherManager. doJsonComplete
 * requires a JSON object with a parsable weather/updateTime value and ends the task with an error
 * otherwise.
 */
package yo.lib.mp.model.weather

import app.core.BuildConfig
import app.core.CrashReporter
import app.debug2.Localizer
import app.core.TimeUtils
import app.util.GeoUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.server.YoServer
import java.util.HashMap

class WeatherDownloadTask(
    val request: WeatherRequest
) : JsonDownloadTask(
    url = createUrl(request)
) {
    /**
     * The base task's manual flag is taken from the request at construction, so it is already set
     * before start.
     */
    init {
        this.manual = request.manual
    }

    private val logTag = "WeatherDownloadTask@" + hashCode().toString()

    /**
     * The base class finishes first, so WeatherManager is notified about a task that is already in
     * its finished state.
     */
    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        super.doFinish(e)
        WeatherManager.handleWeatherDownloadTaskFinish(this)
    }

    override fun doJsonComplete() {
        log("doJsonComplete()")
        val json = json ?: throw IllegalStateException("Required value was null.")

        // A top-level array or primitive is rejected: it is recorded and the task ends with a
        // translated "Error" message.
        if (json !is JsonObject) {
            CrashReporter.recordException(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", Localizer.translate("Error"), "Not a json object"))
            return
        }

        val jsonObject = json.jsonObject
        // The "value" string is read from the object that JsonHelpers finds under
        // "weather/updateTime".
        val updateTimeString = JsonHelpers.getString(JsonHelpers.getObject(jsonObject, "weather/updateTime"), "value")
        val updateTime = TimeUtils.parseTime(updateTimeString)

        // An unset time means the value was missing or would not parse. The raw string and the URL
        // are attached to the crash context before the exception is recorded.
        if (TimeUtils.isUnset(updateTime)) {
            CrashReporter.setStringKey("updateTimeString", updateTimeString)
            CrashReporter.setStringKey("url", this.url)

            val e = IllegalStateException("updateTime missing")
            // Debug builds crash here. Release builds record the exception and finish with an
            // error instead.
            if (BuildConfig.DEBUG) {
                throw e
            }

            CrashReporter.recordException(e)
            errorFinish(RsError("error", Localizer.translate("Update error")))
            return
        }
    }

    override fun doStart() {
        log("doStart(), url=" + url)
        WeatherManager.handleWeatherDownloadTaskStart(this)
        super.doStart()
    }

    override fun log(message: String) {
        // Logging is disabled
    }

    companion object {
        private const val ARG_REQUEST = "request"
        private const val ARG_CITEM = "citem"
        /**
         * Example: requestId "current" and locationId "123" start the URL as
         * serverScriptUrl?request=current&location=123. Then come the optional provider and
         * station, the request params, the server params, the version, background, citem,
         * output=json&format=2, manual, and finally the client id postfix.
         */
        private fun createUrl(request: WeatherRequest): String {
            // This exact location id is only reported. The URL is still built and returned.
            if (request.locationId == "gn:") {
                CrashReporter.setStringKey("locationId", request.locationId)
                CrashReporter.recordException(IllegalArgumentException("unexpected locationId"))
            }
            var url = YoServer.serverScriptUrl + "?" + "request=" + request.requestId
            url += "&location=" + request.locationId
            if (request.providerId != null) {
                url += "&provider=" + request.providerId
            }
            if (request.stationId != null) {
                url += "&station=" + request.stationId
            }
            // The request params are copied into a new map, so adding the cache flags leaves
            // request.params unchanged. Entries follow HashMap iteration order, not insertion
            // order.
            val params: MutableMap<String, String?> = HashMap()

            params.putAll(request.params)

            if (request.ignoreServerCache) {
                params.put("force_update", "true")
            }
            if (request.ignoreHttpCache) {
                // A freshly generated id makes every URL built with this flag distinct.
                params.put("no_cache", GeoUtils.generateId())
            }

            for (entry in params.entries) {
                url = url + "&" + entry.key + "=" + entry.value
            }
            val serverParams = YoServer.params
            for (key in serverParams.keys) {
                val value = serverParams.get(key)
                // A server param with a null value is appended as a bare key with no "=".
                url = when (value != null) {
                    true -> url + "&" + key + "=" + value
                    else -> url + "&" + key
                }
            }
            val clientVersion = YoServer.version
            // A version of 0 leaves the version parameter out.
            if (clientVersion != 0) {
                url = url + "&version=" + clientVersion
            }
            if (request.background) {
                url += "&background"
            }
            if (request.clientItem != null) {
                url += "&citem=" + request.clientItem
            }
            url += "&output=json&format=2"
            if (request.manual) {
                url += "&manual"
            }
            url += YoServer.formatClientIdPostfix()
            return url
        }
    }
}
