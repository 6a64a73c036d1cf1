package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonHelpers

/**
 * A landscape of a showcase group as the server lists it: its id, name, download count, the ids
 * of its views and, when the server says so, whether it is premium.
 */
class ShowcaseLandscapeModel {
    @JvmField
    var id = 0
    var name = ""
    var downloads = 0
    var views: List<String> = listOf()
    private var premium: Boolean? = null

    fun isPremium(): Boolean? = premium

    fun hasView(viewId: String): Boolean = views.contains(viewId)

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val model = ShowcaseLandscapeModel()
            model.id = JsonHelpers.getIntOrDefault(json, "id", 0)
            model.name = JsonHelpers.getString(json, "name") ?: ""
            model.downloads = JsonHelpers.getIntOrDefault(json, "downloads", 0)
            model.views = JsonHelpers.getArray(json, "views")?.map { it.jsonPrimitive.content } ?: listOf()
            model.premium = JsonHelpers.getString(json, "isPremium")?.toBooleanStrictOrNull()
            return model
        }
    }
}
