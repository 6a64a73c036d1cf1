/*
 * Describes one landscape as shown in an organizer category, with display, lock and download
 * flags, and converts it to and from JSON. Identity rests on landscapeId: hashCode uses it alone,
 * and equals checks it first through the hash before comparing the other listed fields.
 * toJsonObject and fromJsonElement round-trip a subset of fields, and the rest come back at their
 * defaults. copy and clone make shallow copies, so a copy shares its landscapeInfo reference.
 */
package app.organizer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.landscape.LandscapeInfo

open class LandscapeViewItem(
    @JvmField var category:String,
    @JvmField var landscapeId: String
): Cloneable {
    @JvmField var isNew: Boolean = false
    @JvmField var isPremium: Boolean = false
    @JvmField var isStub: Boolean = false
    @JvmField var isFeatured: Boolean = false
    var timestamp: Long = 0
    @JvmField var isFavorite: Boolean = false
    /**
     * A mark the organizer filters by: FlagPredicate keeps the flagged landscapes.
     */
    @Transient @JvmField var isFlagged: Boolean = false
    @JvmField var hasNightView: Boolean = false
    /**
     * Null means unknown. It is written to JSON only when set and read back only when the key
     * exists, so null survives a round trip.
     */
    @JvmField var downloads: Long? = null
    @Transient @JvmField var isSelected: Boolean = false
    @Transient @JvmField var landscapeInfo: LandscapeInfo? = null
    @Transient @JvmField var isDownloaded = false
    @Transient @JvmField var isCached = false
    @JvmField var showTitle = false
    @JvmField var title: String? = null
    @JvmField var isLockable = false
    @JvmField var unlocked = false
    @JvmField var thumbnailUrl: String? = null
    @JvmField var supportsActionMode = false
    /**
     * Defaults to the landscape id given at construction, and fromJsonElement falls back the same
     * way when shortId is missing.
     */
    @JvmField var shortId: String = landscapeId
    var showComments: Boolean = true

    private constructor(): this("", "")

    public override fun clone(): Any = super.clone()

    /**
     * Shallow copy through Object.clone, typed as LandscapeViewItem. For a NearbyLandscapeItem the
     * runtime type and its extra fields carry over.
     */
    fun copy(): LandscapeViewItem {
        return super.clone() as LandscapeViewItem
    }


    /**
     * False when no LandscapeInfo is attached.
     */
    fun hasManifest():Boolean {
        return landscapeInfo?.hasManifest ?: false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is LandscapeViewItem) {
            return false
        }

        // hashCode derives from landscapeId alone, so this rejects most items with different ids
        // before any field comparison.
        if (this.hashCode() != other.hashCode()) {
            return false
        }

        // isFavorite, isFlagged, hasNightView, downloads, timestamp, selection and cache state do
        // not affect equality.
        if (category != other.category) return false

        if (title != other.title) return false

        if (isPremium != other.isPremium) return false

        if (isNew != other.isNew) return false

        if (thumbnailUrl != other.thumbnailUrl) return false

        if (isStub != other.isStub) return false

        if (isFeatured != other.isFeatured) return false

        if (landscapeId != other.landscapeId) return false

        val info = landscapeInfo
        val otherInfo = other.landscapeInfo

        // When both items carry a LandscapeInfo, their info ids must also match; otherwise the
        // landscapeIds, already matched above, decide.
        val isEqual = if (info != null && otherInfo != null) {
            info.id == otherInfo.id
        } else {
            this.landscapeId == other.landscapeId
        }
        return isEqual
    }

    /**
     * Stays consistent with equals: equal items share a landscapeId and therefore the same hash.
     */
    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    /**
     * Writes identity, display and lock fields. isFeatured, isFavorite, isFlagged, isDownloaded,
     * isCached and landscapeInfo are not included.
     */
    fun toJsonObject(): JsonObject {
        val map = mutableMapOf <String, JsonElement> ()
        JsonHelpers.putString(map, "landscapeId", landscapeId)
        JsonHelpers.putString(map, "category", category)
        JsonHelpers.putBoolean(map, "hasNightView", hasNightView)
        downloads?.let {
            JsonHelpers.putLong(map, "downloads", it)
        }
        JsonHelpers.putBoolean(map, "isSelected", isSelected)
        JsonHelpers.putBoolean(map, "showTitle", showTitle)
        JsonHelpers.putString(map, "title", title)
        JsonHelpers.putBoolean(map, "isLockable", isLockable)
        JsonHelpers.putBoolean(map, "unlocked", unlocked)
        JsonHelpers.putString(map, "thumbnailUrl", thumbnailUrl)
        JsonHelpers.putBoolean(map, "supportsActionMode", supportsActionMode)
        JsonHelpers.putBoolean(map, "isNew", isNew)
        JsonHelpers.putBoolean(map, "isPremium", isPremium)
        JsonHelpers.putString(map, "shortId", shortId)
        JsonHelpers.putBoolean(map, "showComments", showComments)
        JsonHelpers.putBoolean(map, "isStub", isStub)
        JsonHelpers.putLong(map, "timestamp", timestamp)
        return JsonObject(map)
    }

    fun toJsonString() = JsonHelpers.toJsonString(toJsonObject())

    override fun toString(): String {
        return "LandscapeViewItem: cat=" + this.category + " id=" + this.landscapeId + ", unlocked=" + unlocked
    }

    companion object {
        fun fromJsonString(jsonString: String) =
            fromJsonElement(JsonHelpers.parseJson(jsonString))

        fun fromJsonElement(json: JsonElement): LandscapeViewItem {
            // landscapeId and category are required, and checkNotNull throws IllegalStateException
            // when either lookup yields null.
            val landscapeId = checkNotNull(JsonHelpers.getString(json, "landscapeId"))
            val catId = checkNotNull(JsonHelpers.getString(json, "category"))
            val landscapeViewItem = LandscapeViewItem(catId, landscapeId)

            landscapeViewItem.hasNightView = JsonHelpers.getBooleanOrDefault(json, "hasNightView", false)

            // Only a present key sets downloads, so an absent key leaves it null rather than 0.
            if (JsonHelpers.hasKey(json, "downloads")) {
                landscapeViewItem.downloads = JsonHelpers.getLongOrDefault(json, "downloads", 0)
            }
            landscapeViewItem.isSelected = JsonHelpers.getBooleanOrDefault(json, "isSelected", false)
            landscapeViewItem.showTitle = JsonHelpers.getBooleanOrDefault(json, "showTitle", false)
            landscapeViewItem.title = JsonHelpers.getString(json, "title")
            landscapeViewItem.isLockable = JsonHelpers.getBooleanOrDefault(json, "isLockable", false)
            landscapeViewItem.unlocked = JsonHelpers.getBooleanOrDefault(json, "unlocked", false)
            landscapeViewItem.thumbnailUrl = JsonHelpers.getString(json, "thumbnailUrl")
            landscapeViewItem.supportsActionMode = JsonHelpers.getBooleanOrDefault(json, "supportsActionMode", false)
            landscapeViewItem.isNew = JsonHelpers.getBooleanOrDefault(json, "isNew", false)
            landscapeViewItem.isPremium = JsonHelpers.getBooleanOrDefault(json, "isPremium", false)
            // A missing shortId falls back to landscapeId, the same as the constructor default.
            landscapeViewItem.shortId = JsonHelpers.getStringOrDefault(json, "shortId", landscapeId)
            // A missing key gives true, the same as the field's initial value.
            landscapeViewItem.showComments = JsonHelpers.getBooleanOrDefault(json, "showComments", true)
            landscapeViewItem.isStub = JsonHelpers.getBooleanOrDefault(json, "isStub", false)
            landscapeViewItem.timestamp = JsonHelpers.getLongOrDefault(json, "timestamp", 0)

            return landscapeViewItem
        }

    }

}
