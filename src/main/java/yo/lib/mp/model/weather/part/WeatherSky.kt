package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers

/**
 * The sky: clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"), precipitation,
 * thunderstorm and mist.
 */
class WeatherSky {
    @JvmField
    val clouds = Clouds()
    @JvmField
    val precipitation = Precipitation()
    @JvmField
    val thunderstorm = Thunderstorm()
    @JvmField
    val mist = Mist()
    @JvmField
    val description = Description()

    class Clouds {
        @JvmField
        var value: String? = null
    }

    /**
     * The provider's own words for the sky, {"value": "...", "noTranslate": true} when the text is
     * not to be translated, or {"error": "..."}.
     */
    class Description {
        @JvmField
        var value: String? = null
        @JvmField
        var error: String? = null
        @JvmField
        var noTranslate = false

        fun clear() {
            value = null
            error = null
            noTranslate = false
        }

        fun setContent(description: Description) {
            value = description.value
            error = description.error
            noTranslate = description.noTranslate
        }

        fun reflectJson(json: JsonObject?) {
            clear()
            if (json == null) return
            value = JsonHelpers.getString(json, "value")
            error = JsonHelpers.getString(json, "error")
            noTranslate = JsonHelpers.getBooleanOrDefault(json, "noTranslate", false)
        }

        fun toJsonObject(): JsonObject? {
            if (value == null && error == null) return null
            val map = LinkedHashMap<String, JsonElement>()
            JsonHelpers.putString(map, "value", value)
            JsonHelpers.putString(map, "error", error)
            if (noTranslate) JsonHelpers.putBoolean(map, "noTranslate", true)
            return JsonObject(map)
        }
    }

    class Thunderstorm {
        @JvmField
        var value = false

        fun have(): Boolean = value
    }

    class Mist {
        /**
         * Null when there is no mist.
         */
        @JvmField
        var type: String? = null
    }

    val isProvided: Boolean
        get() = clouds.value != null || precipitation.isProvided

    val isOvercast: Boolean
        get() = clouds.value == "overcast" || precipitation.have()

    /**
     * How far the sky is on the way to an overcast look, 0 for clear, 1 for overcast.
     */
    val overcastTransitionPhase: Float
        get() {
            if (isOvercast) return 1f
            return when (clouds.value) {
                "partlyCloudy" -> 0.25f
                "mostlyCloudy" -> 0.5f
                else -> 0f
            }
        }

    fun clear() {
        clouds.value = null
        precipitation.clear()
        thunderstorm.value = false
        mist.type = null
        description.clear()
    }

    fun setContent(sky: WeatherSky) {
        clouds.value = sky.clouds.value
        precipitation.setContent(sky.precipitation)
        thunderstorm.value = sky.thunderstorm.value
        mist.type = sky.mist.type
        description.setContent(sky.description)
    }

    fun reflectJson(json: JsonObject?) {
        clear()
        if (json == null) return
        clouds.value = JsonHelpers.getString(json, "clouds")
        precipitation.reflectJson(JsonHelpers.getObject(json, "precipitation"))
        thunderstorm.value = JsonHelpers.getBooleanOrDefault(json, "thunderstorm", false)
        mist.type = JsonHelpers.getString(json, "mist")
        description.reflectJson(JsonHelpers.getObject(json, "description"))
    }

    fun toJsonObject(): JsonObject? {
        if (!isProvided) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putString(map, "clouds", clouds.value)
        JsonHelpers.putObject(map, "precipitation", precipitation.toJsonObject())
        if (thunderstorm.value) JsonHelpers.putBoolean(map, "thunderstorm", true)
        JsonHelpers.putString(map, "mist", mist.type)
        JsonHelpers.putObject(map, "description", description.toJsonObject())
        return JsonObject(map)
    }

    override fun toString(): String {
        return "clouds=${clouds.value}\nprecipitation: $precipitation\nthunderstorm=${thunderstorm.value}\nmist=${mist.type}"
    }
}
