/*
 * Builds the "native" category of landscape view items from the fixed native id list. Each item
 * takes its info from the shared landscape info collection, along with a translated title, a
 * bundled-asset thumbnail and lock flags. filter() runs loadItems(), which also replaces the
 * stored items list. handleCollectionInfoChange() is reached through the collection listener and
 * fills in a missing thumbnail on the current item. It then reports the item's position through
 * the changes signal. dispose() detaches the listener and drops every subscriber of changes.
 */
package app.filter

import app.core.Logger
import app.debug2.Localizer
import settings.AppSettings.DeviceType
import app.landscape.organizer.LandscapeOrganizerParams
import app.organizer.CategoryViewItem
import app.organizer.LandscapeListItem
import app.organizer.LandscapeViewItem
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.asListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions

class NativeLandscapeRepository: LandscapeFilter {
    private var currentItem: LandscapeViewItem? = null
    private val collectionListener = asListener(CollectionListener())
    private var items = arrayListOf<LandscapeViewItem>()
    private var selectedId: String? = null
    private var selectedTitle: String? = null
    val changes = Signal<LandscapeListItem>()

    /**
     * Only native ids get a thumbnail; any other id throws, and a null id fails the checkNotNull
     * first. loadItems calls this for each item, so either failure ends the whole load.
     */
    private fun resolveThumbnail(info: LandscapeInfo): String {
        val contentId = checkNotNull(info.id)
        if (LandscapeInfo.isNative(contentId)){
            return buildThumbnailUrl(contentId)
        }
        throw Error("NOT supported")
    }

    private fun handleCollectionInfoChange() {
        // Nothing happens until a current item is set.
        val currentItem1 = currentItem ?: return
        val info = if (LandscapeInfoCollection.has(currentItem1.landscapeId)) {
            // The listener is detached as soon as the info is present, so later collection changes
            // no longer reach this method.
            LandscapeInfoCollection.onChange.removeListener(collectionListener)
            LandscapeInfoCollection.get(currentItem1.landscapeId) ?: return
          } else return
        // An existing thumbnail is kept, and no change is dispatched.
        if (currentItem1.thumbnailUrl != null) return
        currentItem1.thumbnailUrl = resolveThumbnail(info)
        Logger.log(TAG, "handleCollectionInfoChange: info update for ${currentItem1.landscapeId}")
        // indexOf gives -1 when the current item is not in the most recently loaded list, and then
        // no change is sent.
        val index = items.indexOf(currentItem1)
        if (index > -1) {
            changes.dispatch(LandscapeListItem.createHighlighted(index, currentItem1))
        }
    }

    private fun loadItems(): List<LandscapeViewItem> {
        Logger.log(TAG, "loadItems: started")
        val start = System.currentTimeMillis()
        val idList = listOf(*NativeLandscapeIds.IDS)
        // The capacity is one more than the id count.
        val list = ArrayList<LandscapeViewItem>(idList.size + 1)
        for (landscapeId in idList) {
            // Ids missing from the collection are skipped, so the result can be shorter than the
            // id list.
            val info = LandscapeInfoCollection.get(landscapeId) ?: continue
            val name = checkNotNull(info.manifest.name)
            val title = Localizer.translate(name)
            val item = LandscapeViewItem("native", checkNotNull(info.id))
            item.landscapeInfo = info
            item.title = title
            item.thumbnailUrl = resolveThumbnail(info)
            // An empty translation hides the title.
            item.showTitle = title.isNotEmpty()
            updateItemFlags(item)
            // updateItemFlags must run before this check because it sets isPremium. Locked items
            // hide their title on anything that is not a phone.
            if (item.isPremium and !DeviceType.isPhone()) {
                item.showTitle = false
            }
            list.add(item)
        }
        Logger.log(TAG, "loadItems: finished in ${System.currentTimeMillis() - start} ms")
        // The stored list is replaced on each load, so handleCollectionInfoChange looks up indexes
        // in the latest items.
        items = list
        return list
    }

    /**
     * Adds the category to the caller's list and returns that same list instance.
     */
    override fun filter(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val category = CategoryViewItem("native", Localizer.translate("Live landscapes"))
        val loadedItems = loadItems()
        category.items.addAll(loadedItems)
        list.add(category)
        return list
    }

    fun dispose() {
        LandscapeInfoCollection.onChange.removeListener(collectionListener)
        changes.removeAll()
    }

    fun applyParams(params: LandscapeOrganizerParams) {
        selectedId = params.locationId
        selectedTitle = params.resolvedLocationId
    }

    private inner class CollectionListener : (Event2) -> Unit {
        override fun invoke(event: Event2) {
            handleCollectionInfoChange()
        }
    }

    companion object {
        private const val TAG = "NativeLandscapeRepository"

        /**
         * Updates the item's lock flags from its landscape info and license state.
         * Returns true when either flag changed.
         */
        fun updateItemFlags(viewItem: LandscapeViewItem): Boolean {
            val info = checkNotNull(viewItem.landscapeInfo)
            val isLandscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
            val licenseManager = YoModel.licenseManager
            // A landscape counts as free only on a free licence, when it is premium, and when it
            // is not a native landscape covered by the all-native allowance. For example, a free
            // licence with a premium non-native landscape and a trial counter of 0 gives
            // isTrialFinished true. That sets isPremium unless locking is disabled.
            val isFree = licenseManager.isFree() && info.isPremium
                && !(info.isNative && licenseManager.allNativeLandscapesAllowed())
            val isTrialFinished = isFree && info.trialDaysCounter == 0
            val isTrialMode = isFree && info.trialDaysCounter != 0
            // The change check compares the old flags with the trial state before the debug
            // override is applied.
            var isChanged = viewItem.isFavorite != isTrialMode
            viewItem.isFavorite = isTrialMode && !isLandscapesLockingDisabled
            isChanged = isChanged || isTrialFinished != viewItem.isPremium
            viewItem.isPremium = isTrialFinished && !isLandscapesLockingDisabled
            return isChanged
        }

        fun buildThumbnailUrl(landscapeId: String): String {
            // Keeps the text after the first dot, so "x.y" becomes "y". With no dot, indexOf
            // returns -1 and the whole id is kept.
            val shortId = landscapeId.substring(landscapeId.indexOf(".") + 1, landscapeId.length)
            return "file:///android_asset/landscape/thumb/${shortId}.jpg"
        }
    }
}
