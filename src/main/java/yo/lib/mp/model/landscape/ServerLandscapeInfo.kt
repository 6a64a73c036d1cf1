/*
 * Holds a landscape's premium flag and its like and download counts as the server reports them,
 * and turns them to and from JSON. fromServerJson fills a fresh object and uses false or 0 for any
 * missing key. toJsonString writes the same three keys back, so its output read through
 * fromJsonStringOrNull gives equal values.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers

/**
 * What the landscape server tells of a landscape: its likes and downloads, and whether it is
 * premium. Stored as {"premium": true, "likes": 12, "downloads": 340}, the form the server sends.
 */
class ServerLandscapeInfo {
    var isPremium = false
    var likesCount = 0L
    var downloadsCount = 0L

    /**
     * Writes all three keys every time, in the order premium, likes, downloads, even when the
     * values are false or zero.
     */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putBoolean(map, KEY_PREMIUM, isPremium)
        JsonHelpers.putLong(map, KEY_LIKES, likesCount)
        JsonHelpers.putLong(map, KEY_DOWNLOADS, downloadsCount)
        return JsonHelpers.toJsonString(JsonObject(map))
    }

    override fun toString(): String = toJsonString()

    companion object {
        private const val KEY_PREMIUM = "premium"
        private const val KEY_LIKES = "likes"
        private const val KEY_DOWNLOADS = "downloads"

        @JvmStatic
        fun fromServerJson(json: JsonObject): ServerLandscapeInfo {
            val result = ServerLandscapeInfo()
            result.isPremium = JsonHelpers.getBooleanOrDefault(json, KEY_PREMIUM, false)
            result.likesCount = JsonHelpers.getLongOrDefault(json, KEY_LIKES, 0L)
            result.downloadsCount = JsonHelpers.getLongOrDefault(json, KEY_DOWNLOADS, 0L)
            return result
        }

        @JvmStatic
        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            // Returns null when the text yields no JSON object. Otherwise the object goes through
            // the same defaults as server data.
            val json = JsonHelpers.parseObjectOrNull(text) ?: return null
            return fromServerJson(json)
        }
    }
}
