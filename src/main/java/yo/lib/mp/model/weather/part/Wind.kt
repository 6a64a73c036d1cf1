package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.abs

/**
 * Wind: speed and gusts in m/s, direction in degrees (where it blows from).
 */
class Wind {
    @JvmField
    val speed = Speed()
    @JvmField
    val direction = Direction()
    @JvmField
    val gustsSpeed = YoNumber()
    @JvmField
    var error: String? = null

    class Speed : YoNumber() {
        /**
         * Below half a metre per second.
         */
        val calm: Boolean
            get() = !value.isNaN() && abs(value) < CALM_SPEED
    }

    class Direction : YoNumber() {
        @JvmField
        var variable = false

        override fun clear() {
            super.clear()
            variable = false
        }

        override fun reflectJson(json: JsonObject?) {
            super.reflectJson(json)
            variable = JsonHelpers.getBooleanOrDefault(json, "variable", false)
        }

        override fun toJsonObject(): JsonObject? {
            if (!variable) return super.toJsonObject()
            val map = JsonHelpers.toMutableMap(super.toJsonObject())
            JsonHelpers.putBoolean(map, "variable", true)
            return JsonObject(map)
        }
    }

    val isProvided: Boolean
        get() = speed.isProvided || error != null

    fun clear() {
        speed.clear()
        direction.clear()
        gustsSpeed.clear()
        error = null
    }

    fun setContent(wind: Wind) {
        speed.setNumber(wind.speed)
        direction.setNumber(wind.direction)
        direction.variable = wind.direction.variable
        gustsSpeed.setNumber(wind.gustsSpeed)
        error = wind.error
    }

    fun reflectJson(json: JsonObject?) {
        clear()
        if (json == null) return
        speed.reflectJson(JsonHelpers.getObject(json, "speed"))
        direction.reflectJson(JsonHelpers.getObject(json, "direction"))
        gustsSpeed.reflectJson(JsonHelpers.getObject(json, "gusts"))
        error = JsonHelpers.getString(json, "error")
    }

    fun toJsonObject(): JsonObject? {
        if (!isProvided) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putObject(map, "speed", speed.toJsonObject())
        JsonHelpers.putObject(map, "direction", direction.toJsonObject())
        JsonHelpers.putObject(map, "gusts", gustsSpeed.toJsonObject())
        JsonHelpers.putString(map, "error", error)
        return JsonObject(map)
    }

    override fun toString(): String {
        return "speed=$speed, direction=$direction${if (direction.variable) " (variable)" else ""}, gusts=$gustsSpeed"
    }

    companion object {
        const val CALM_SPEED = 0.5f
    }
}
