package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.yodata.YoNumber

/**
 * Water of the location: the swimming temperature in °C.
 */
class Water {
    @JvmField
    val swimmingTemperature = YoNumber()

    val isProvided: Boolean
        get() = swimmingTemperature.isProvided

    fun clear() {
        swimmingTemperature.clear()
    }

    fun setContent(water: Water) {
        swimmingTemperature.setNumber(water.swimmingTemperature)
    }

    fun reflectJson(json: JsonObject?) {
        swimmingTemperature.reflectJson(JsonHelpers.getObject(json, "temperature"))
    }

    fun toJsonObject(): JsonObject? {
        if (!isProvided) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putObject(map, "temperature", swimmingTemperature.toJsonObject())
        return JsonObject(map)
    }

    override fun toString(): String = swimmingTemperature.toString()
}
