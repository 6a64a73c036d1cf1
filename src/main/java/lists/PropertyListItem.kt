package lists

/**
 * A row of a property list: its key, its title and the value shown under it.
 */
class PropertyListItem(val key: String, val fallback: String) {
    var text: String? = null
}
