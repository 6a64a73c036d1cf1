package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import rs.lib.mp.json.JsonHelpers

/**
 * The surprises the landscape's manifest lists, read from [{"id": "titanic", "label": "Titanic", "emoji": "🛳"}, ...].
 */
class LandscapeSurpriseMenuUi {
    val children = ArrayList<LandscapeSurpriseMenuItem>()

    fun readJson(json: JsonArray) {
        children.clear()
        for (element in json) {
            val id = JsonHelpers.getString(element, "id") ?: continue
            val label = JsonHelpers.getString(element, "label") ?: continue
            children.add(LandscapeSurpriseMenuItem(id, label, JsonHelpers.getString(element, "emoji")))
        }
    }
}
