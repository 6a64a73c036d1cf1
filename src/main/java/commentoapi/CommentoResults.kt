/*
 * Wraps the comment service's JSON answers in typed results. CommentoResult reads success and
 * message, each subclass reads its own fields in its constructor, and each companion fromJson only
 * calls that constructor. Missing fields fall back to defaults (false, "", 0, "root" or empty
 * collections), so a partial answer still gives a usable result; only token and commenter are left
 * null. Nested commenters and comments are converted by Commenter.fromJson and
 * CommentResponse.fromJson.
 */
package commentoapi

import account.Commenter
import api.CommentResponse
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers

/**
 * Answers of the comment service. Every answer carries "success", and "message" when it failed.
 */
open class CommentoResult(json: JsonObject) {
    /**
     * An answer without "success" counts as a failure.
     */
    val success: Boolean = JsonHelpers.getBooleanOrDefault(json, "success", false)
    /**
     * error is "" when the answer has no "message", including on success.
     */
    val error: String = JsonHelpers.getStringOrDefault(json, "message", "")
    val isSuccess: Boolean get() = success
}

class BlockResult(json: JsonObject) : CommentoResult(json) {
    companion object {
        fun fromJson(json: JsonObject) = BlockResult(json)
    }
}

class DeleteResult(json: JsonObject) : CommentoResult(json) {
    companion object {
        fun fromJson(json: JsonObject) = DeleteResult(json)
    }
}

class NameUpdateResult(json: JsonObject) : CommentoResult(json) {
    companion object {
        fun fromJson(json: JsonObject) = NameUpdateResult(json)
    }
}

class TokenResult(json: JsonObject) : CommentoResult(json) {
    /**
     * Unlike most fields this one has no default: it is null when "commenterToken" is absent, so
     * callers must check it.
     */
    val token: String? = JsonHelpers.getString(json, "commenterToken")

    companion object {
        fun fromJson(json: JsonObject) = TokenResult(json)
    }
}

class UserResult(json: JsonObject) : CommentoResult(json) {
    /**
     * Null when the answer holds no "commenter" object.
     */
    val commenter: Commenter? = JsonHelpers.getObject(json, "commenter")?.let { Commenter.fromJson(it) }

    companion object {
        fun fromJson(json: JsonObject) = UserResult(json)
    }
}

class CommentRef(json: JsonObject) : CommentoResult(json) {
    /**
     * Falls back to the string "root" when "parentHex" is absent.
     */
    val parentId: String = JsonHelpers.getStringOrDefault(json, "parentHex", "root")

    companion object {
        fun fromJson(json: JsonObject) = CommentRef(json)
    }
}

class PostResult(json: JsonObject) : CommentoResult(json) {
    /**
     * id and html are "" when the answer lacks them, for example on a failed post.
     */
    val id: String = JsonHelpers.getStringOrDefault(json, "commentHex", "")
    val html: String = JsonHelpers.getStringOrDefault(json, "html", "")

    companion object {
        fun fromJson(json: JsonObject) = PostResult(json)
    }
}

class CommentListResponse(json: JsonObject) : CommentoResult(json) {
    /**
     * Comments keep the array's order; a missing "comments" array gives an empty list, not null.
     */
    val comments: List<CommentResponse> = JsonHelpers.getArray(json, "comments")?.map { CommentResponse.fromJson(it) } ?: emptyList()
    /** Authors of the comments by their hex id. */
    val users: Map<String, Commenter> = JsonHelpers.getObject(json, "commenters")?.mapValues { Commenter.fromJson(it.value) } ?: emptyMap()
    /**
     * false when "isModerator" is missing.
     */
    val moderator: Boolean = JsonHelpers.getBooleanOrDefault(json, "isModerator", false)
    /** The number of root comments under the path, over all pages. */
    val count: Int = JsonHelpers.getIntOrDefault(json, "count", 0)

    companion object {
        fun fromJson(json: JsonObject) = CommentListResponse(json)
    }
}

class BlockedCommentersResponse(json: JsonObject) : CommentoResult(json) {
    /**
     * Every array entry becomes a BlockedCommenter; a missing name or commenterHex gives "", so no
     * entry is dropped.
     */
    val commenters: List<BlockedCommenter> = JsonHelpers.getArray(json, "commenters")?.map {
        BlockedCommenter(JsonHelpers.getStringOrDefault(it, "name", ""), JsonHelpers.getStringOrDefault(it, "commenterHex", ""))
    } ?: emptyList()

    class BlockedCommenter(val name: String, val commenterId: String)

    companion object {
        fun fromJson(json: JsonObject) = BlockedCommentersResponse(json)
    }
}
