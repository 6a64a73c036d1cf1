package app.locationsearch

import app.banner.list.PressEvent
import app.content.ContentItem
import rs.lib.mp.event.asListener

class ItemIdsCallback(private val fragment: LocationSearchFragment, private val event: PressEvent): Function1<List<Int>?,Unit> {
    override fun invoke(itemIds: List<Int>?) {
        // A null list fails here with IllegalStateException.
        checkNotNull(itemIds)
        val activity = fragment.requireActivity()
        // Registered before show so that, on dismissal, the pressed item is selected again; an
        // index of -1 is skipped.
        fragment.getSubscriptions().getDismissEvent().addFunctionOnce {
            val permissions = fragment.getModel().showPermissionDialog().value!!
            val index = permissions.indexOf(event.item)
            if (index >= 0) fragment.getSearchView().selectIndex(index)
        }
        fragment.getSubscriptions().show(activity, event.view, itemIds)
        // Each chosen index goes to the model with the pressed item; dismissal clears the queue.
        fragment.getSubscriptions().selectedItem.subscribe(asListener { itemId: Int? ->
            fragment.getModel().selectItem(checkNotNull(itemId), event.item as ContentItem)
        })
    }
}
