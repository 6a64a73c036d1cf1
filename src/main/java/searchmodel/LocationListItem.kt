package searchmodel

/**
 * A row of the location search list: one of the user's locations, or a place the location server
 * found for the query (isSearchResult).
 */
class LocationListItem(
    @JvmField val locationId: String,
    @JvmField var name: String,
    @JvmField var description: String? = null,
    @JvmField val isSearchResult: Boolean = false
) {
    override fun toString(): String = "LocationListItem: $locationId $name"
}
