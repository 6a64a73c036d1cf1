/*
 * Maps one comment object of the comment service's JSON to named fields, reading each key with a
 * fallback value given in fromJson, so an absent field becomes an empty string, zero or "root".
 */
package api

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

/**
 * One comment of a list answer, flat: replies name their parent's hex, a root comment names
 * "root".
 */
class CommentResponse(
    val id: String,
    val authorId: String,
    val text: String,
    val html: String,
    val parentId: String,
    val likeCount: Int,
    val createdAt: String,
) {
    /**
     * Also true when the JSON carried no parentHex, since fromJson falls back to "root" for the
     * parent.
     */
    val isRoot: Boolean get() = parentId == "root"

    companion object {
        fun fromJson(json: JsonElement): CommentResponse = CommentResponse(
            id = JsonHelpers.getStringOrDefault(json, "commentHex", ""),
            authorId = JsonHelpers.getStringOrDefault(json, "commenterHex", ""),
            text = JsonHelpers.getStringOrDefault(json, "markdown", ""),
            html = JsonHelpers.getStringOrDefault(json, "html", ""),
            parentId = JsonHelpers.getStringOrDefault(json, "parentHex", "root"),
            likeCount = JsonHelpers.getIntOrDefault(json, "score", 0),
            createdAt = JsonHelpers.getStringOrDefault(json, "creationDate", ""),
        )
    }
}
