package searchlist

import app.banner.list.PressEvent
import rs.lib.mp.event.Signal
import searchmodel.LocationListItem

/**
 * What the user does with a row of the location search list: a click on one of the user's
 * locations (onItemClick), on a place found by the search (onSearchResultClick), the row's action
 * (onItemAction), the edit button (onItemEdit) and a long press, which opens the row's card menu
 * (onItemPress, with the row's view).
 */
class ItemCallback {
    val onItemClick = Signal<LocationListItem?>()
    val onSearchResultClick = Signal<LocationListItem?>()
    val onItemAction = Signal<LocationListItem?>()
    val onItemEdit = Signal<LocationListItem?>()
    val onItemPress = Signal<PressEvent?>()

    fun clear() {
        onItemClick.removeAll()
        onSearchResultClick.removeAll()
        onItemAction.removeAll()
        onItemEdit.removeAll()
        onItemPress.removeAll()
    }
}
