/*
 * Holds the cached current-conditions weather for one location, request and provider as a single
 * MomentWeather. doReadWeatherJson fills it from JSON and marks the record loaded,
 * writeWeatherJson hands writing to the same MomentWeather, and createCopy gives the copy a cloned
 * weather instead of sharing the reference.
 */
package yo.lib.mp.model.weather.cache

import json.asJsonObjectOrNull
import json.asJsonPrimitiveOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.CrashReporter
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.weather.MomentWeather

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {

    @JvmField
    var weather = MomentWeather()

    override fun createCopy(): WeatherCacheRecord {
        val result = CurrentWeatherRecord(locationId, requestId, providerId)
        result.weather = weather.clone() as MomentWeather
        return result
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        if (json == null) return

        // Current weather is not expected to carry intervals; if it does, a non-fatal report with
        // the request id and the JSON is recorded and parsing still goes on.
        val intervalsJson = json["intervals"]?.asJsonObjectOrNull()
        if (intervalsJson != null) {
            CrashReporter.setStringKey("requestId", requestId)
            CrashReporter.setStringKey("jsonWeather", JsonHelpers.toJsonString(json))
            CrashReporter.recordException(IllegalStateException("Current weather includes intervals"))
        }

        val providerJson = json["provider"]?.asJsonObjectOrNull()
        // Set to null when the provider object or its id is missing.
        sourceProviderId = providerJson?.get("id")?.asJsonPrimitiveOrNull()?.content

        weather.readJson(json)
        isWeatherLoaded = true
    }

    val updateTime: Long get() = weather.updateTime.value

    override fun toString(): String {
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, have = ${weather.have}"
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        weather.writeJson(map)
    }
}
