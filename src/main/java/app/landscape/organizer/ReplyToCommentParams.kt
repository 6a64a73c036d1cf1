/*
 * Carries a comment hex string and a landscape view item and round-trips them through a JSON
 * string. The item is stored as its own nested JSON string under "landscapeViewItem", so fromJson
 * decodes it with LandscapeViewItem.fromJsonString, and toJsonString encodes it with the item's
 * own toJsonString. A missing "landscapeViewItem" key is passed on as an empty string, while
 * commentHex may be null.
 */
package app.landscape.organizer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import app.organizer.LandscapeViewItem

class ReplyToCommentParams(
    val commentHex: String?,
    val landscapeViewItem: LandscapeViewItem,

    ) {

    companion object {
        fun fromJsonString(jsonString: String): ReplyToCommentParams {
            return ReplyToCommentParams.fromJson(JsonHelpers.parseJson(jsonString))
        }

        fun fromJson(json: JsonElement): ReplyToCommentParams {
            return ReplyToCommentParams(
                commentHex = JsonHelpers.getString(json, "commentHex"),
                landscapeViewItem = LandscapeViewItem.fromJsonString(JsonHelpers.getString(json, "landscapeViewItem") ?: "")
            )
        }
    }

    fun toJsonString(): String {
        val map = mutableMapOf<String, JsonElement>()
        JsonHelpers.putString(map, "commentHex", commentHex)
        JsonHelpers.putString(map, "landscapeViewItem", landscapeViewItem.toJsonString())
        return JsonHelpers.toJsonString(JsonObject(map))
    }
}
