/*
 * Header row whose title becomes the text; summary and checked are mutable.
 */
package app.stations

class HeaderItem(title: CharSequence, tag: String) : ListItem(ItemType.TYPE_HEADER, tag = tag) {

    init {
        text = title
    }

    var summary = ""

    var checked = false
}
