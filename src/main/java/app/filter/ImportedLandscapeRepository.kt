/*
 * Builds the "recent" category and holds the recent landscapes that populate it. filter always
 * appends a locked, empty "Recent" category. loadRecentLandscapes fills the public landscapes
 * list, and populateCategoryItem later unlocks the category and copies that list into it. Info
 * loads and deletions update the list and emit changeEvent with the item's index. Selection state
 * is read from AuthorLandscapeRepository.organizerParams, so that property must be set before
 * items are initialized.
 */
package app.filter

import app.core.CrashReporter
import app.core.Logger
import app.coroutines.AppDispatchers
import app.debug2.Localizer
import app.landscape.organizer.LandscapeOrganizerParams
import app.organizer.CategoryViewItem
import app.organizer.LandscapeListItem
import app.organizer.LandscapeViewItem
import app.core.ThreadUtils.flushWorker
import items.LandscapeRepositoryFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.Signal

object ImportedLandscapeRepository: LandscapeFilter {
    lateinit var organizerParams: LandscapeOrganizerParams
    private val organizer by lazy { LandscapeRepositoryFactory.create("recent") }
    val landscapes = ArrayList<LandscapeViewItem>()
    var changeEvent = Signal<LandscapeListItem>()
        private set

    override fun filter(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val item = CategoryViewItem("recent", Localizer.translate("Recent"))
        // The fresh category's item list is emptied, so the locked category shows no items until
        // populateCategoryItem fills it.
        item.items.clear()
        item.isLocked = true
        list.add(item)
        return list
    }

    private fun initLandscapeItem(item: LandscapeViewItem) {
        item.supportsActionMode = true
        item.showComments = false
        // Selection compares against the author repository's params, not this object's own
        // organizerParams.
        item.isSelected = item.landscapeId == AuthorLandscapeRepository.organizerParams.selectedLandscapeId
    }

    fun isLandscapeAvailable(landscapeId: String): Boolean {
        return organizer.supports(landscapeId)
    }

    fun loadRecentLandscapes(): List<LandscapeViewItem> {
        val t0 = System.currentTimeMillis()
        val items = ArrayList<LandscapeViewItem>()
        items.addAll(organizer.items)
        items.forEach { initLandscapeItem(it) }
        landscapes.clear()
        landscapes.addAll(items)
        CrashReporter.setIntKey("recentLandscapesCount", items.size)
        Logger.log("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with ${items.size} items in ${System.currentTimeMillis() - t0} ms")
        return items
    }

    // The repository hands back the updated item, which replaces the old one at the same position
    fun loadLandscapeInfo(item: LandscapeViewItem) {
        // Items missing from the list are ignored. The captured index is reused for both the
        // replacement and the highlighted event when the async load completes.
        val index = landscapes.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        organizer.loadViewItemInfoAsync(item) {
            landscapes[index] = it
            initLandscapeItem(it)
            changeEvent.dispatch(LandscapeListItem.createHighlighted(index, it))
        }
    }

    fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        flushWorker()
        kotlinx.coroutines.CoroutineScope(AppDispatchers.main + Dispatchers.Main).launch {
            // The index is taken before deletion, so the selectable event reports the former
            // position, or -1. The callback receives false as well as true.
            val index = landscapes.indexOf(landscapeItem)
            val deleted = withContext(Dispatchers.IO) { organizer.deleteItem(landscapeItem) }
            Logger.log("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                landscapes.remove(landscapeItem)
                changeEvent.dispatch(LandscapeListItem.createSelectable(index, landscapeItem))
            }
            callback(deleted)
        }
    }

    fun populateCategoryItem(item: CategoryViewItem) {
        item.isLocked = false
        // The copy keeps later changes to landscapes out of the category, though the item objects
        // are shared.
        item.items = ArrayList(landscapes)
    }
}
