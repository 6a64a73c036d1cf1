/*
 * Builds the "author" category for the landscape organizer and keeps the loaded author landscapes
 * both as an ordered list and as a lookup by id. filter appends one of three category variants,
 * chosen by storage access and by whether the selected landscape has a manifest.
 * loadAuthorLandscapes fills both collections through registerLandscape. loadLandscapeInfo and
 * deleteLandscapeAsync later change those collections and report each change through changeEvent,
 * tagged with the item's list index. organizerParams is lateinit, so it must be assigned before
 * filter, any load or populateCategoryItem runs.
 */
package app.filter

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.coroutines.AppDispatchers
import app.debug2.Localizer
import app.landscape.organizer.LandscapeOrganizerParams
import app.organizer.CategoryViewItem
import app.organizer.LandscapeListItem
import app.organizer.LandscapeViewItem
import app.organizer.createStubItem
import app.services.AppServices
import app.core.ThreadUtils.assertNotWorkerThread
import app.core.ThreadUtils.flushWorker
import items.FileLandscapeRepository
import items.LandscapeRepositoryFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.Signal
import yo.lib.mp.model.landscape.LandscapeInfoCollection

object AuthorLandscapeRepository: LandscapeFilter {
    lateinit var organizerParams: LandscapeOrganizerParams
    var changeEvent = Signal<LandscapeListItem>()
        private set
    private val organizer by lazy { LandscapeRepositoryFactory.create("author") }
    private var landscapesById = HashMap<String, LandscapeViewItem>()
    private val landscapes = ArrayList<LandscapeViewItem>()

    /**
     * Appends one "author" category at the end of the list passed in and returns that same list.
     * With storage access it shows sample content only when the selected landscape has a manifest;
     * otherwise the category is locked.
     */
    override fun filter(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        // With storage access, a selected landscape that has a manifest gives the sample category
        // and any other case gives the locked one. Without storage access the plain category with
        // add and restore is used regardless of the selection.
        val item = if (organizer.hasStorageAccess()) {
            if (hasManifest(organizerParams.selectedLandscapeId)) createMyLandscapesItem() else createEmptyItem()
        } else createPlainItem()
        list.add(item)

        return list
    }

    private fun createMyLandscapesItem(): CategoryViewItem {
        val item = CategoryViewItem("author", Localizer.translate("My landscapes"))
        item.isSelected = true
        item.showAdd = false
        item.showRestore = false
        item.showMore = false
        item.items = ArrayList()
        // filter only calls this after hasManifest returned true, which needs a non-null id and
        // existing info. If either has gone missing since then, this line throws
        // IllegalStateException.
        val info = LandscapeInfoCollection.get(checkNotNull(organizerParams.selectedLandscapeId)) ?: throw IllegalStateException("Required value was null.".toString())
        item.items.add(FileLandscapeRepository.toItem("author", info))
        // The range 0..1 is inclusive, so two stubs with ids "0" and "1" follow the real
        // landscape, giving three items in all.
        for (i in 0..1) {
            item.items.add(createStubItem("author", i.toString()))
        }
        return item
    }

    /**
     * No items are set here, so the category keeps whatever list CategoryViewItem starts with.
     */
    private fun createPlainItem(): CategoryViewItem {
        val item = CategoryViewItem("author", Localizer.translate("My landscapes"))
        item.isSelected = true
        item.showAdd = true
        item.showRestore = true
        item.showMore = false
        item.showLink = false
        return item
    }

    /**
     * Only the lock flag is set; every other flag keeps its default.
     */
    private fun createEmptyItem(): CategoryViewItem {
        val item = CategoryViewItem("author", Localizer.translate("My landscapes"))
        item.isLocked = true
        return item
    }

    /**
     * Returns false for a null id, for an id the author repository does not support, and for an id
     * with no stored info.
     */
    private fun hasManifest(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isLandscapeAvailable(landscapeId)) return false
        val info = LandscapeInfoCollection.get(landscapeId)
        return info?.hasManifest ?: false
    }

    /**
     * Stubs never get action mode, and titles show only in debug builds with a non-empty title. A
     * later registration with the same id replaces the earlier map entry.
     */
    private fun registerLandscape(item: LandscapeViewItem) {
        item.showComments = false
        item.supportsActionMode = !item.isStub
        item.showTitle = BuildConfig.DEBUG && !item.title.isNullOrEmpty()
        item.isSelected = item.landscapeId == organizerParams.selectedLandscapeId
        landscapesById[item.landscapeId] = item
    }

    /**
     * Returns null for ids never registered and for ids removed by a successful delete.
     */
    fun findLandscapeItem(landscapeId: String): LandscapeViewItem? {
        flushWorker()
        return landscapesById[landscapeId]
    }

    fun isLandscapeAvailable(landscapeId: String): Boolean {
        return organizer.supports(landscapeId)
    }

    /**
     * assertNotWorkerThread guards against calls from the worker thread. The list is replaced
     * wholesale, but landscapesById is not cleared, so ids from an earlier load stay reachable
     * through findLandscapeItem.
     */
    fun loadAuthorLandscapes(): List<LandscapeViewItem> {
        assertNotWorkerThread()
        val t0 = System.currentTimeMillis()
        val items = ArrayList<LandscapeViewItem>()
        items.addAll(organizer.items)
        items.forEach { registerLandscape(it) }
        CrashReporter.setIntKey("authorLandscapesCount", items.size)
        landscapes.clear()
        landscapes.addAll(items)

        Logger.log("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with ${items.size} items in ${System.currentTimeMillis() - t0} ms")

        return items
    }

    // The repository hands back the updated item, which replaces the old one at the same position
    fun loadLandscapeInfo(item: LandscapeViewItem) {
        flushWorker()
        // The index is captured before the async load, and the callback reuses it for both the
        // replacement and the highlighted event. An item that is not in the list loads nothing.
        val index = landscapes.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        organizer.loadViewItemInfoAsync(item) {
            landscapes[index] = it
            registerLandscape(it)
            changeEvent.dispatch(LandscapeListItem.createHighlighted(index, it))
        }
    }

    fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        flushWorker()
        // The index is read before deletion, so the event carries the item's old position, or -1
        // if it was not listed. Deletion runs on the IO dispatcher. The callback always receives
        // the result, including false.
        kotlinx.coroutines.CoroutineScope(AppDispatchers.main + Dispatchers.Main).launch {
            val index = landscapes.indexOf(landscapeItem)
            val deleted = withContext(Dispatchers.IO) { organizer.deleteItem(landscapeItem) }
            Logger.log("AuthorLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                landscapesById.remove(landscapeItem.landscapeId)
                landscapes.remove(landscapeItem)
                changeEvent.dispatch(LandscapeListItem.createSelectable(index, landscapeItem))
            }
            callback(deleted)
        }
    }

    fun populateCategoryItem(item: CategoryViewItem) {
        item.isSelected = true
        item.isLocked = false
        // Copying the list keeps later loads and deletes from changing the category's items. The
        // landscape objects are still shared, so the selection flag set below is visible there.
        item.items = ArrayList(landscapes)
        item.showLink = landscapes.isNotEmpty()
        item.showRestore = true
        item.showAdd = true
        if (organizerParams.landscapeSelectionMode) {
            item.showAdd = false
            item.showLink = false
            item.showRestore = false
        }
        // Restore is also hidden while services are not ready on a device with storage access.
        if (!AppServices.ready && organizer.hasStorageAccess()) {
            item.showRestore = false
        }
        if (organizerParams.selectedLandscapeId != null) {
            val landscape = landscapes.firstOrNull { it.landscapeId == organizerParams.selectedLandscapeId }
            landscape?.isSelected = true
        }
        // showAdd is forced back to true, and the repeated selection-mode block then decides the
        // final flags. Example: outside selection mode with no landscapes, the result is showAdd
        // true, showLink false, and showRestore true unless the rule above hid it.
        item.showAdd = true
        if (organizerParams.landscapeSelectionMode) {
            item.showAdd = false
            item.showLink = false
            item.showRestore = false
        }
    }
}
