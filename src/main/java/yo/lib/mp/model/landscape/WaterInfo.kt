package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.Rectangle

/**
 * The water of a landscape view: its config from the manifest and the part of the photo it covers
 * ([maskRect], fractions of the photo's width and height), stored as
 * {"mask": {"x": 0, "y": 0.6, "width": 1, "height": 0.4}}.
 */
class WaterInfo(view: LandscapeViewInfo) {
    var config: WaterConfig? = null
    var maskRect: Rectangle? = null

    fun readJson(json: JsonObject) {
        val mask = JsonHelpers.getObject(json, "mask") ?: return
        maskRect = Rectangle(
            JsonHelpers.getFloatOrDefault(mask, "x", 0f),
            JsonHelpers.getFloatOrDefault(mask, "y", 0f),
            JsonHelpers.getFloatOrDefault(mask, "width", 1f),
            JsonHelpers.getFloatOrDefault(mask, "height", 1f),
        )
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val rect = maskRect ?: return
        val mask = JsonHelpers.createChildObject(map, "mask")
        JsonHelpers.putFloat(mask, "x", rect.x)
        JsonHelpers.putFloat(mask, "y", rect.y)
        JsonHelpers.putFloat(mask, "width", rect.width)
        JsonHelpers.putFloat(mask, "height", rect.height)
    }

    fun setContent(ob: WaterInfo) {
        config = ob.config
        maskRect = ob.maskRect?.let { Rectangle(it.x, it.y, it.width, it.height) }
    }

    fun copy(view: LandscapeViewInfo): WaterInfo {
        val result = WaterInfo(view)
        result.setContent(this)
        return result
    }
}
