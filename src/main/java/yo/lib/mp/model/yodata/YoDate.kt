package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import java.time.Instant

/**
 * A GMT time, {"value": "2026-12-14T03:00:00Z"}; 0 when not provided.
 */
class YoDate {
    @JvmField
    var value = 0L

    val isProvided: Boolean
        get() = value != 0L

    fun clear() {
        value = 0L
    }

    fun setDate(date: YoDate) {
        value = date.value
    }

    fun reflectJson(json: JsonObject?) {
        clear()
        val text = JsonHelpers.getString(json, "value") ?: return
        value = Instant.parse(text).toEpochMilli()
    }

    fun toJsonObject(): JsonObject? {
        if (!isProvided) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putString(map, "value", toString())
        return JsonObject(map)
    }

    override fun toString(): String = Instant.ofEpochMilli(value).toString()
}
