/*
 * Handles the allowed item ids for a pressed list entry. It shows the location menu with those
 * ids, forwards the chosen id and the pressed item to the model, and reselects the pressed entry
 * in the search view when the menu closes.
 */
package app.locationsearch

import app.banner.list.PressEvent
import app.content.ContentItem
import rs.lib.mp.event.asListener

class ItemIdsCallback(private val fragment: LocationSearchFragment, private val event: PressEvent): Function1<List<Int>?,Unit> {
    override fun invoke(itemIds: List<Int>?) {
        checkNotNull(itemIds)
        val activity = fragment.requireActivity()
        // This is registered before show and fires only once, on the dismissal after this show.
        fragment.locationMenu.getDismissEvent().addFunctionOnce { _: Any? ->
            val permissions = fragment.model.getListItems().value!!
            // If the item is no longer in the list, indexOf gives -1 and nothing is selected.
            val index = permissions.indexOf(event.item)
            if (index >= 0) fragment.searchView.selectIndex(index)
        }
        fragment.locationMenu.show(activity, event.view, itemIds)
        fragment.locationMenu.selectedItem.subscribe(asListener { itemId: Int? ->
            fragment.model.selectItem(checkNotNull(itemId), event.item as ContentItem)
        })
    }
}
