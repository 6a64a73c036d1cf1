/*
 * A list entry that has a fixed type, a selection flag, an optional display text and a tag that
 * only this class can set.
 */
package app.stations

open class ListItem(val type: ItemType) {
    var selected: Boolean = false
    var tag: String = ""
        private set
    var text: CharSequence? = null

    constructor(type: ItemType, tag: String = "", text: String? = null) : this(type) {
        this.tag = tag
        this.text = text
    }
}
