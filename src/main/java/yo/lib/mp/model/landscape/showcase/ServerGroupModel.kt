/*
 * Builds one showcase group from server JSON, creating its landscapes through
 * ShowcaseLandscapeModel.fromJson.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

class ServerGroupModel {
    var id = 0L
    var isPremium = false
    @JvmField
    var name = ""
    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = listOf()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // A missing id becomes -1, unlike the field default of 0.
            val id = JsonHelpers.getLongOrDefault(json, "id", -1)
            val isPremium = JsonHelpers.getBooleanOrDefault(json, "isPremium", false)
            val name = JsonHelpers.getStringOrDefault(json, "name", "") ?: ""
            // A missing landscapes array yields an empty list, and a null name becomes an empty
            // string.
            val landscapes = JsonHelpers.getArray(json, "landscapes")?.map { ShowcaseLandscapeModel.fromJson(it) } ?: listOf()
            val model = ServerGroupModel()
            model.id = id
            model.isPremium = isPremium
            model.name = name
            model.landscapes = landscapes
            return model
        }
    }
}
