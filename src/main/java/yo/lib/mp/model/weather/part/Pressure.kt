package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.yodata.YoNumber

/**
 * Air pressure in mb, with its trend in mb per hour (NaN when unknown).
 */
class Pressure : YoNumber() {
    @JvmField
    var trend = Float.NaN

    override fun clear() {
        super.clear()
        trend = Float.NaN
    }

    fun setContent(pressure: Pressure) {
        setNumber(pressure)
        trend = pressure.trend
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        trend = JsonHelpers.getFloat(json, "trend")
    }

    override fun toJsonObject(): JsonObject? {
        if (trend.isNaN()) return super.toJsonObject()
        val map = JsonHelpers.toMutableMap(super.toJsonObject() ?: return null)
        JsonHelpers.putFloat(map, "trend", trend)
        return JsonObject(map)
    }
}
