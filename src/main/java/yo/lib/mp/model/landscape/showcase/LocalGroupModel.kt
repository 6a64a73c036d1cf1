/*
 * Holds per-group state kept on the device and converts it to and from a JSON object with the keys
 * isNew, isNotified and timestamp, in that order.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonHelpers

class LocalGroupModel {
    @JvmField
    var isNew = false
    @JvmField
    var isNotified = true
    var timestamp = 0L

    fun toJson(): JsonElement {
        val map = LinkedHashMap<String, JsonElement>()
        map["isNew"] = JsonPrimitive(isNew)
        map["isNotified"] = JsonPrimitive(isNotified)
        map["timestamp"] = JsonPrimitive(timestamp)
        return JsonObject(map)
    }

    companion object {
        /**
         * Missing keys fall back to the same defaults as the fields, so {"isNew":true} gives isNew
         * true, isNotified true and timestamp 0.
         */
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonHelpers.getBooleanOrDefault(json, "isNew", false)
            val isNotified = JsonHelpers.getBooleanOrDefault(json, "isNotified", true)
            val timestamp = JsonHelpers.getLongOrDefault(json, "timestamp", 0L)
            val model = LocalGroupModel()
            model.isNew = isNew
            model.isNotified = isNotified
            model.timestamp = timestamp
            return model
        }
    }
}
