package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers

/**
 * A number of the weather, {"value": "12.5"}, or {"error": "..."} when the provider failed to give
 * it; NaN when it is not provided.
 */
open class YoNumber {
    @JvmField
    var value = Float.NaN
    @JvmField
    var error: String? = null

    val isProvided: Boolean
        get() = !value.isNaN() || error != null

    fun isNan(): Boolean = value.isNaN()

    open fun clear() {
        value = Float.NaN
        error = null
    }

    fun setNumber(n: YoNumber) {
        value = n.value
        error = n.error
    }

    /**
     * Moves the value toward the other number's by the position (0 keeps it, 1 takes the other's).
     */
    fun interpolate(to: YoNumber, position: Float) {
        value += (to.value - value) * position
    }

    open fun reflectJson(json: JsonObject?) {
        clear()
        if (json == null) return
        value = JsonHelpers.getFloat(json, "value")
        error = JsonHelpers.getString(json, "error")
    }

    open fun toJsonObject(): JsonObject? {
        if (!isProvided) return null
        val map = LinkedHashMap<String, JsonElement>()
        if (!value.isNaN()) writeValue(map)
        JsonHelpers.putString(map, "error", error)
        return JsonObject(map)
    }

    protected open fun writeValue(map: MutableMap<String, JsonElement>) {
        JsonHelpers.putFloat(map, "value", value)
    }

    override fun toString(): String = error?.let { "error=$it" } ?: value.toString()
}
