/*
 * Builds the JSON bodies posted to the comment service. Each request subclass offers setters that
 * store values under the service's own keys in one shared map, and build() turns that map into a
 * JsonObject. Requests derived from TokenRequest share setToken for the commenter token. Setters
 * may be called in any order before build(), and build() can be called again after further
 * changes.
 */
package commentoapi

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Request bodies of the comment service. Each builder collects its fields through setters and
 * build() gives the JSON object that is posted; fields left unset are not sent.
 */
abstract class CommentoRequest {
    /**
     * Keys keep the order they were first set in, and build() writes them in that order; setting a
     * name again replaces its value in place, so the last call wins.
     */
    private val fields = LinkedHashMap<String, Any>()

    protected fun set(name: String, value: Any) {
        fields[name] = value
    }

    fun build(): JsonObject = buildJsonObject {
        for ((name, value) in fields) {
            // Int values stay JSON numbers, so setPage(2) gives "page": 2; every other value is
            // sent as its toString() text, so strings arrive as JSON strings.
            when (value) {
                is Int -> put(name, value)
                else -> put(name, value.toString())
            }
        }
    }
}

abstract class TokenRequest : CommentoRequest() {
    fun setToken(token: String) = set("commenterToken", token)
}

/**
 * The token is set at construction, so build() on a new SelfRequest already holds commenterToken.
 */
class SelfRequest(token: String) : TokenRequest() {
    init {
        setToken(token)
    }
}

class BlockedCommentersRequest : TokenRequest()

class BlockRequest : TokenRequest() {
    fun setCommenterHex(hex: String) = set("commenterHex", hex)
    fun setCommentHex(hex: String) = set("commentHex", hex)
}

class UnblockRequest : TokenRequest() {
    fun setCommenterHex(hex: String) = set("commenterHex", hex)
}

class DeleteRequest : TokenRequest() {
    fun setCommentHex(hex: String) = set("commentHex", hex)
}

/**
 * Not a TokenRequest, so its body never carries commenterToken.
 */
class RequestContextRequest : CommentoRequest() {
    fun setCommentHex(hex: String) = set("commentHex", hex)
}

class PostRequest : TokenRequest() {
    fun setLanguage(language: String) = set("language", language)
    fun setPath(path: String) = set("path", path)
    /**
     * The comment text goes under the key "markdown".
     */
    fun setComment(comment: String) = set("markdown", comment)
    fun setParentCommentHex(hex: String) = set("parentHex", hex)
}

class CommentListRequest : TokenRequest() {
    fun setPath(path: String) = set("path", path)
    fun setPage(page: Int) = set("page", page)
    fun setPageSize(pageSize: Int) = set("pageSize", pageSize)
    fun setSort(sort: String) = set("sort", sort)
}

class SubTreeRequest : TokenRequest() {
    fun setPath(path: String) = set("path", path)
    fun setParentHex(hex: String) = set("parentHex", hex)
}

class NameUpdateRequest : CommentoRequest() {
    /**
     * This class is not a TokenRequest, so it writes the same "commenterToken" key through its own
     * setter.
     */
    fun setCommenterToken(token: String) = set("commenterToken", token)
    fun setName(name: String) = set("name", name)
}
