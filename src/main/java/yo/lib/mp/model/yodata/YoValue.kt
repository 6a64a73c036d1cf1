package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A string value written as {key: value}.
 */
class YoValue(@JvmField var value: String?, private val key: String = "value") {

    /**
     * Null when there is no value, so nothing is written.
     */
    fun toJsonObject(): JsonObject? {
        val value = value ?: return null
        return JsonObject(mapOf(key to JsonPrimitive(value)))
    }

    override fun toString(): String = value.toString()
}
