/*
 * List row for one selectable provider: itemId identifies it, name becomes the ListItem text read
 * back through titleText, and toString appends id, type, name and extras for logging.
 */
package app.stations

open class ProviderItem(type: ItemType, val itemId: String, name: String, summary: CharSequence?): ListItem(type) {

    init {
        text = name
    }

    constructor(id: String, name: String, summary: CharSequence?) : this(ItemType.TYPE_PROVIDER, id, name, summary) {
    }

    var summary: CharSequence? = summary
    val titleText: String get() = text?.toString() ?: ""

    var extras: ItemExtras? = null

    override fun toString(): String {
        return super.toString() + ", id=" + itemId + ", type=" + type + ", name=" + titleText + ", w=" + extras
    }
}
