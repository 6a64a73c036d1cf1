/*
 * Keeps the provider ids chosen for one home, one per weather request kind, and round-trips them
 * through JSON. buildFromJson builds an instance and fills it with readJson; setProvider changes
 * one entry and, only on a real change, calls invalidate on the host WeatherManager; writeJson
 * emits the home id with the current and forecast entries.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonHelpers

import app.core.CrashReporter

class FirstHomeWeatherProviders(host: WeatherManager, firstHomeId: String?) {
    /**
     * A key never set reads back as null, the same as a stored null provider.
     */
    private val myProviders = HashMap<String, String?>()

    private val myHost: WeatherManager

    val firstHomeId: String?

    init {
        if (firstHomeId == null) {
            // A null home id is rejected, so firstHomeId is non-null on every instance despite its
            // type.
            throw IllegalStateException("firstHomeId is null")
        }
        myHost = host
        this.firstHomeId = firstHomeId
    }

    private fun invalidate() {
        myHost.invalidate()
    }

    private fun readJson(json: JsonObject) {
        // A missing key stores null, so after readJson both the current and forecast keys are
        // present.
        val currentProviderId: String? = JsonHelpers.getString(json, "currentProviderId")
        myProviders.put("current", currentProviderId)
        val forecastProviderId: String? = JsonHelpers.getString(json, "forecastProviderId")
        myProviders.put("forecast", forecastProviderId)
    }

    fun getProvider(requestId: String): String? {
        if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
            throw IllegalStateException("Unexpected requestId=" + requestId)
        }
        return myProviders.get(requestId)
    }

    fun setProvider(requestId: String, providerId: String?) {
        if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
            throw IllegalStateException("Unexpected requestId=" + requestId)
        }
        var current = getProvider(requestId)
        // Setting the stored value again, null over null included, returns here without
        // invalidating the host.
        if (current == providerId) return
        myProviders.put(requestId, providerId)
        this.invalidate()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        checkNotNull(firstHomeId) { "myFirstHomeId is null" }
        JsonHelpers.putString(map, "firstHomeId", firstHomeId)
        // Only these two entries are written; other request ids set through setProvider are not
        // persisted.
        JsonHelpers.putString(map, "currentProviderId", myProviders.get("current"))
        JsonHelpers.putString(map, "forecastProviderId", myProviders.get("forecast"))
    }

    companion object {
        @JvmStatic
        fun buildFromJson(host: WeatherManager, json: JsonObject?): FirstHomeWeatherProviders? {
            if (json == null) {
                return null
            }
            val firstHomeId = JsonHelpers.getString(json, "firstHomeId")
            // A record without a home id is reported to CrashReporter with the raw JSON attached
            // and skipped, instead of reaching the throwing constructor.
            if (firstHomeId == null) {
                CrashReporter.setStringKey("json", JsonHelpers.toJsonString(json))
                CrashReporter.recordException(IllegalStateException("firstHomeId missing"))
                return null
            }
            val firstHomeWeatherProviders = FirstHomeWeatherProviders(host, firstHomeId)
            firstHomeWeatherProviders.readJson(json)
            return firstHomeWeatherProviders
        }
    }
}
