package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.yodata.YoNumber

/**
 * Air pressure in mb, with its trend in mb per hour and its value reduced to sea level, {"sea": ...}
 * (NaN when unknown).
 */
class Pressure : YoNumber() {
    @JvmField
    var trend = Float.NaN
    @JvmField
    var valueSea = Float.NaN

    override fun clear() {
        super.clear()
        trend = Float.NaN
        valueSea = Float.NaN
    }

    fun setContent(pressure: Pressure) {
        setNumber(pressure)
        trend = pressure.trend
        valueSea = pressure.valueSea
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        trend = JsonHelpers.getFloat(json, "trend")
        valueSea = JsonHelpers.getFloat(json, "sea")
    }

    override fun toJsonObject(): JsonObject? {
        if (trend.isNaN() && valueSea.isNaN()) return super.toJsonObject()
        val map = JsonHelpers.toMutableMap(super.toJsonObject() ?: return null)
        if (!trend.isNaN()) JsonHelpers.putFloat(map, "trend", trend)
        if (!valueSea.isNaN()) JsonHelpers.putFloat(map, "sea", valueSea)
        return JsonObject(map)
    }
}
