package app.locationsearch

import app.prompt.Log2
import searchmodel.LocationListItem

/**
 * Closes the search once the place picked from its results (or, with no [item], the current
 * location) is selected.
 */
class ItemOpenListener(
    private val fragment: LocationSearchFragment,
    private val item: LocationListItem?
) : (String?) -> Unit {
    override fun invoke(locationId: String?) {
        Log2.debug("LocationSearchFragment", "opened ${item?.name} as $locationId")
        if (fragment.isAdded && !fragment.parentFragmentManager.isStateSaved) {
            fragment.parentFragmentManager.popBackStack()
        }
    }
}
