package searchlist

import searchmodel.LocationListItem

/**
 * The rows a SearchAdapter shows.
 */
interface ItemSource {
    fun getItems(): MutableList<LocationListItem>
}
