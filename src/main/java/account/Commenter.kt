package account

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import rs.lib.mp.json.JsonHelpers

/**
 * A comment author as the comment service describes it: its hex id, display name and whether it
 * may moderate. Stored in the preferences as the JSON that toJson gives.
 */
class Commenter(
    var name: String = "",
    var id: String = "",
    var isModerator: Boolean = false,
) {
    fun toJson(): String = JsonHelpers.toJsonString(toJsonObject())

    fun toJsonObject(): JsonObject = buildJsonObject {
        put("commenterHex", id)
        put("name", name)
        put("isModerator", isModerator)
    }

    override fun toString(): String = name

    companion object {
        fun fromJson(json: JsonElement): Commenter = Commenter(
            name = JsonHelpers.getStringOrDefault(json, "name", ""),
            id = JsonHelpers.getStringOrDefault(json, "commenterHex", ""),
            isModerator = JsonHelpers.getBooleanOrDefault(json, "isModerator", false),
        )
    }
}
