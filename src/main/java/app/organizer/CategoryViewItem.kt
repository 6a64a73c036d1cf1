/*
 * Models a category row as display flags plus a list of LandscapeViewItem, with deep copy, a JSON
 * round trip and content equality. copy clones the fields and then rebuilds items from item
 * copies. toJson stores items as a nested JSON string, and fromJson parses it back with defaults
 * that match the field initializers. isLocked and isSelected are not serialized, so a round trip
 * resets them. equals checks the id-based hash first, then each field, then the items in order.
 */
package app.organizer

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBooleanOrDefault
import rs.lib.mp.json.getIntOrDefault
import rs.lib.mp.json.getLongOrDefault
import rs.lib.mp.json.getString
import rs.lib.mp.json.parseJson
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putInt
import rs.lib.mp.json.putLong
import rs.lib.mp.json.putString
import rs.lib.mp.json.toJsonString
import rs.lib.mp.json.tryParseArray

class CategoryViewItem(
    var id: String,
    var title: String,
) : Cloneable {
    var isSelected: Boolean = false
    var showLink: Boolean = false
    var showRestore: Boolean = false
    var showAdd: Boolean = false
    var isNew: Boolean = false
    var isPremium = false
    var isLocked = false
    var age: Long = 0L

    /**
     * Banner advertisement id or null
     */
    var bannerAdId: String? = null

    /**
     * The default 1 is also what fromJson uses when the key is absent.
     */
    var layoutType: Int = 1

    var isServerCategory = false
    var items: MutableList<LandscapeViewItem> = ArrayList()
    var showThumbnails: Boolean = true
    var showMore: Boolean = true

    /**
     * Without the rebuilt list, the clone would share one items list with the original. Item edits
     * would then leak between the two.
     */
    fun copy(): CategoryViewItem {
        val copy = clone() as CategoryViewItem
        copy.items = ArrayList(items.size)
        for (item in items) {
            copy.items.add(item.copy())
        }

        return copy
    }

    /**
     * Hash of the id widened to Long.
     */
    fun idHash(): Long {
        // Widening keeps the sign. Example: a hash of -5 becomes -5L.
        val bytes = id.hashCode()
        return bytes.toLong()
    }

    /**
     * Public so callers can clone, but the copy is shallow. Use copy() to get independent items.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    fun toJson(): String {
        val e = LinkedHashMap<String, JsonElement>()
        e.putString("id", id)
        e.putString("title", title)
        e.putBoolean("showThumbnails", showThumbnails)
        e.putBoolean("showLink", showLink)
        e.putBoolean("showRestore", showRestore)
        e.putBoolean("showAdd", showAdd)
        e.putBoolean("isNew", isNew)
        e.putBoolean("isPremium", isPremium)
        e.putInt("layoutType", layoutType)
        e.putLong("age", age)
        e.putString("bannerAdId", bannerAdId)
        e.putBoolean("isServerCategory", isServerCategory)
        e.putBoolean("showMore", showMore)
        val itemJsonList = ArrayList<JsonElement>(items.size)
        for (item in items) {
            itemJsonList.add(item.toJsonObject())
        }
        // Items are written as a string that holds a JSON array, not as an array element. fromJson
        // reads it back the same way.
        e.putString("items", JsonArray(itemJsonList).toJsonString())
        return JsonObject(e).toJsonString()
    }

    /**
     * Compares contents.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is CategoryViewItem) {
            return false
        }
        if (this === other) {
            return true
        }
        // The hash is the id's hash, so items with different ids usually return here.
        if (hashCode() != other.hashCode()) {
            return false
        }

        if (title != other.title) {
            return false
        }

        if (showThumbnails != other.showThumbnails) {
            return false
        }

        if (id != other.id) {
            return false
        }


        if (showLink != other.showLink) {
            return false
        }

        if (showRestore != other.showRestore) {
            return false
        }

        if (showAdd != other.showAdd) {
            return false
        }

        if (isNew != other.isNew) {
            return false
        }

        if (isPremium != other.isPremium) {
            return false
        }

        if (layoutType != other.layoutType) {
            return false
        }

        if (isLocked != other.isLocked) {
            return false
        }

        if (age != other.age) {
            return false
        }

        if (bannerAdId != other.bannerAdId) {
            return false
        }

        if (isServerCategory != other.isServerCategory) {
            return false
        }

        if (showMore != other.showMore) {
            return false
        }

        // isSelected is not compared, so selection alone never makes two items unequal.
        if (items.size != other.items.size) {
            return false
        }

        for (i in items.indices) {
            val item = items[i]
            val otherItem = other.items[i]
            if (item != otherItem) {
                return false
            }
        }

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "CategoryViewItem: $id, $title"
    }

    companion object {
        fun fromJsonString(jsonString: String): CategoryViewItem {
            return fromJson(jsonString.parseJson())
        }

        /**
         * A missing id throws IllegalStateException. A missing title becomes "" and a missing
         * bannerAdId stays null.
         */
        fun fromJson(json: JsonElement): CategoryViewItem {
            val o = CategoryViewItem(
                id = json.getString("id") ?: error("Required value was null."),
                title = json.getString("title") ?: ""
            )
            o.showThumbnails = json.getBooleanOrDefault("showThumbnails", true)
            o.showLink = json.getBooleanOrDefault("showLink", false)
            o.showRestore = json.getBooleanOrDefault("showRestore", false)
            o.showAdd = json.getBooleanOrDefault("showAdd", false)
            o.isNew = json.getBooleanOrDefault("isNew", false)
            o.isPremium = json.getBooleanOrDefault("isPremium", false)
            o.layoutType = json.getIntOrDefault("layoutType", 1)
            o.age = json.getLongOrDefault("age", 0L)
            o.bannerAdId = json.getString("bannerAdId")
            o.isServerCategory = json.getBooleanOrDefault("isServerCategory", false)
            o.showMore = json.getBooleanOrDefault("showMore", true)
            // A missing items key is read as an empty array. If tryParseArray returns null, items
            // stays empty.
            val itemsJson = json.getString("items") ?: "[]"
            val items = itemsJson.tryParseArray()
            if (items != null) {
                for (item in items) {
                    o.items.add(LandscapeViewItem.fromJsonElement(item))
                }
            }

            return o
        }
    }
}
