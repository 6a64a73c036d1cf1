/*
 * Converts an RsError to and from a JSON object with id and message fields, reading and writing
 * each field through JsonHelpers.
 */
package app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelpers

object RsErrorJson {
    fun fromJson(json: JsonObject?): RsError {
        // The cast makes a null id throw, while message is passed on as read.
        val id = JsonHelpers.getString(json, "id") as String
        val message = JsonHelpers.getString(json, "message")
        return RsError(id, message)
    }

    fun toJson(error: RsError, json: MutableMap<String, JsonElement>) {
        JsonHelpers.putString(json, "id", error.getId())
        JsonHelpers.putString(json, "message", error.getMessageText())
    }
}
