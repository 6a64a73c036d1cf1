package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import rs.lib.mp.json.JsonHelpers

/**
 * The controls the landscape's manifest offers in its properties, read from
 * [{"type": "checkBox", "id": "snow", "label": "Snow", "default": true}, ...].
 */
class LandscapePropertiesUi {
    val children = ArrayList<Any>()

    fun readJson(json: JsonArray) {
        children.clear()
        for (element in json) {
            if (JsonHelpers.getString(element, "type") != "checkBox") continue
            val control = LandscapeCheckBox()
            control.id = checkNotNull(JsonHelpers.getString(element, "id")) { "checkBox id missing" }
            control.label = JsonHelpers.getString(element, "label") ?: control.id
            control.default = JsonHelpers.getBooleanOrDefault(element, "default", false)
            children.add(control)
        }
    }
}
