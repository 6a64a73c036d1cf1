package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers

/**
 * Precipitation of the sky: mode "no", "rain", "snow" or "hail", intensity "light", "regular",
 * "heavy" or "unknown", rate in mm/h, probability 0..1.
 */
class Precipitation {
    @JvmField
    var mode: String? = null
    @JvmField
    var intensity: String? = null
    @JvmField
    var rate = Float.NaN
    @JvmField
    var probability = Float.NaN
    /**
     * The provider's error for the precipitation, e.g. "notProvided"; null when there is none.
     */
    @JvmField
    var error: String? = null

    fun have(): Boolean = mode != null && mode != "no"

    val isRain: Boolean
        get() = mode == "rain"

    val isSnow: Boolean
        get() = mode == "snow"

    val isHail: Boolean
        get() = mode == "hail"

    val isProvided: Boolean
        get() = mode != null || error != null

    /**
     * How dense the precipitation falls, 0..1, from its intensity: light 0.25, regular 0.5, heavy
     * 1; no precipitation 0; a missing or unknown intensity counts as regular.
     */
    fun resolveDensity(): Float {
        if (!have()) return 0f
        return when (intensity) {
            "light" -> 0.25f
            "heavy" -> 1f
            else -> 0.5f
        }
    }

    fun clear() {
        mode = null
        intensity = null
        rate = Float.NaN
        probability = Float.NaN
        error = null
    }

    fun setContent(p: Precipitation) {
        mode = p.mode
        intensity = p.intensity
        rate = p.rate
        probability = p.probability
        error = p.error
    }

    fun reflectJson(json: JsonObject?) {
        clear()
        if (json == null) return
        mode = JsonHelpers.getString(json, "mode")
        intensity = JsonHelpers.getString(json, "intensity")
        probability = JsonHelpers.getFloat(json, "probability")
        rate = JsonHelpers.getFloat(JsonHelpers.getObject(json, "amount"), "value")
        error = JsonHelpers.getString(json, "error")
    }

    fun toJsonObject(): JsonObject? {
        if (!isProvided) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putString(map, "mode", mode)
        JsonHelpers.putString(map, "intensity", intensity)
        JsonHelpers.putString(map, "error", error)
        if (!probability.isNaN()) JsonHelpers.putFloat(map, "probability", probability)
        if (!rate.isNaN()) {
            val amount = LinkedHashMap<String, JsonElement>()
            JsonHelpers.putFloat(amount, "value", rate)
            JsonHelpers.putObject(map, "amount", JsonObject(amount))
        }
        return JsonObject(map)
    }

    override fun toString(): String = "mode=$mode, intensity=$intensity, rate=$rate, probability=$probability"
}
