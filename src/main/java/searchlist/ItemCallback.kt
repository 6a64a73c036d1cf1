package searchlist

import rs.lib.mp.event.Signal
import searchmodel.LocationListItem

/**
 * What the user does with a row of the location search list: a click on one of the user's
 * locations (onItemClick), on a place found by the search (onSearchResultClick), a long press
 * (onItemAction) and the edit button (onItemEdit).
 */
class ItemCallback {
    val onItemClick = Signal<LocationListItem?>()
    val onSearchResultClick = Signal<LocationListItem?>()
    val onItemAction = Signal<LocationListItem?>()
    val onItemEdit = Signal<LocationListItem?>()

    fun clear() {
        onItemClick.removeAll()
        onSearchResultClick.removeAll()
        onItemAction.removeAll()
        onItemEdit.removeAll()
    }
}
