/*
 * Parses the server showcase JSON into a version string, a total group count and the group list,
 * and can index the groups by id. A missing groups array gives an empty list.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

class ServerShowcaseModel {
    lateinit var groups: List<ServerGroupModel>
    var totalGroupCount = 0
    var versionTimestamp: String? = null

    /**
     * Builds a new map on each call. If two groups share an id, the later one in the list wins.
     * groups must be set first, because reading an unset lateinit property throws.
     */
    fun groupMap(): Map<Long, ServerGroupModel> {
        val result = HashMap<Long, ServerGroupModel>()
        for (group in groups) {
            result[group.id] = group
        }
        return result
    }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonHelpers.getString(json, "versionTimestamp")
            val totalGroupCount = JsonHelpers.getIntOrDefault(json, "totalGroupCount", 0)
            val groups: MutableList<ServerGroupModel> = ArrayList()
            JsonHelpers.getArray(json, "groups")?.let { groupsArray ->
                groupsArray.forEach { groups.add(ServerGroupModel.fromJson(it)) }
            }
            val model = ServerShowcaseModel()
            model.versionTimestamp = versionTimestamp
            model.totalGroupCount = totalGroupCount
            model.groups = groups
            return model
        }
    }
}
