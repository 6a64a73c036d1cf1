package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

/**
 * A whole number of the weather, e.g. the ultraviolet index.
 */
class YoInt : YoNumber() {
    override fun writeValue(map: MutableMap<String, JsonElement>) {
        JsonHelpers.putInt(map, "value", value.toInt())
    }
}
