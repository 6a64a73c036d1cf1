package rs.weather.radar.foreca.model

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

/**
 * The radar service's access token, how many seconds it stays valid, and, set by the session,
 * when it was received and the Authorization header value built from it.
 */
class AuthenticationData {
    var accessToken: String = ""
    var expiresIn: Long = 0
    var timestamp: Long = 0
    var authHeaderValue: String? = null

    companion object {
        fun parseJson(json: JsonElement): AuthenticationData? {
            val token = JsonHelpers.getString(json, "access_token") ?: return null
            val result = AuthenticationData()
            result.accessToken = token
            result.expiresIn = JsonHelpers.getLongOrDefault(json, "expires_in", 0)
            return result
        }
    }
}
