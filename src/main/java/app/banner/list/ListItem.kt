package app.banner.list

/**
 * A row of the location list: a location card or a banner.
 */
open class ListItem {
    @JvmField
    var selected = false
    @JvmField
    var draggable = false
}
