/*
 * Builds the list of new-landscape categories from the showcase model and publishes it through
 * groupItems. It also remembers which groups and landscapes were shown. It marks them notified
 * only when the guide finishes without being cancelled. refreshItems (or composeItemList) must run
 * before onGuideFinish, or there is nothing to flush.
 */
package app.guides

import androidx.lifecycle.ViewModel
import app.debug2.Localizer
import app.filter.ShowcaseViewItemRepository
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import app.prompt.Log2
import app.prompt.SystemContext
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

class LandscapesViewModel : ViewModel() {
  val groupItems = ObservableValue<List<CategoryViewItem>?>(null)
  val newLandscapeItem = ObservableValue<LandscapeViewItem?>(null)
  /**
   * Set by composeItemList only when it showed something, so an empty compose keeps the previous
   * value. It is consumed and cleared by flushPendingUpdates.
   */
  private var pendingUpdates: PendingUpdates? = null

  /**
   * Looks up each landscape of the group by its photo URL and skips entries that are missing, not
   * new or already notified. Each remaining landscape reaches the callback as an item under the
   * shared new-landscapes category id.
   */
  private fun collectNewLandscapes(groupModel: GroupModel, r: (LandscapeViewItem) -> Unit) {
    for (landscape in groupModel.serverModel.landscapes) {
      val landscapeInfo = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(landscape.id.toString()))
      if (landscapeInfo == null || !landscapeInfo.isNew || landscapeInfo.isNotified) continue
      r(ShowcaseViewItemRepository.createLandscapeItem(NEW_FEATURES_CATEGORY_ID, landscape))
    }
  }

  /**
   * Groups no longer found by id in the current showcase model are skipped. The repo is written
   * once after the loop, not per group.
   */
  private fun markGroupsNotified(groups: List<GroupModel>) {
    if (groups.isEmpty()) return
    val now = System.currentTimeMillis()
    val showcaseRepo = YoModel.showcaseRepo
    val showcaseModel = showcaseRepo.showcaseModel
    for (group in groups) {
      val index = showcaseModel.groups.indexOfFirst { it.groupId == group.groupId }
      if (index == -1) continue
      group.localModel.isNotified = true
    }
    Log2.l(TAG, "updateGroups: items %d in %d ms", groups.size, System.currentTimeMillis() - now)
    showcaseRepo.writeAsync()
  }

  /**
   * Items whose landscapeId has no info are skipped. Each found info has isNotified set and is
   * applied on its own.
   */
  private fun markLandscapesNotified(landscapes: List<LandscapeViewItem>) {
    if (landscapes.isEmpty()) return
    val now = System.currentTimeMillis()
    for (landscape in landscapes) {
      val landscapeInfo = LandscapeInfoCollection.get(landscape.landscapeId)
      if (landscapeInfo == null) continue
      landscapeInfo.isNotified = true
      landscapeInfo.apply()
    }
    Log2.l(
      TAG, "updateLandscapeInfos: items %d in %d ms", landscapes.size, System.currentTimeMillis() - now
    )
  }

  private fun flushPendingUpdates() {
    // Landscapes are marked before groups. Clearing afterwards makes a repeated flush a no-op.
    val u = pendingUpdates ?: return
    markLandscapesNotified(u.landscapes)
    markGroupsNotified(u.groups)
    pendingUpdates = null
  }

  /**
   * Example: group A is new, unnotified and has 3 landscapes; group B is old but has 2 new
   * unnotified landscapes. The result is [new-landscapes category with B's 2, A's category with
   * 3], because the shared category is inserted at index 0.
   */
  fun composeItemList(): List<CategoryViewItem> {
    val startTime = System.currentTimeMillis()

    val result: MutableList<CategoryViewItem> = ArrayList()
    val newLandscapesCategory = CategoryViewItem(NEW_FEATURES_CATEGORY_ID, Localizer.translate("Landscapes"))
    newLandscapesCategory.items = ArrayList()

    val showcaseModel = YoModel.showcaseRepo.showcaseModel

    val u = PendingUpdates()
    Log2.l(TAG, "composeItemList: processing %d groups", showcaseModel.groups.size)
    for (group in showcaseModel.groups) {
      val groupLocalModel = group.localModel
      val groupId = group.groupId.toString()
      // A fresh group gets its own category with all of its landscapes. Any other group
      // contributes only its new, unnotified landscapes to the shared category.
      if (groupLocalModel.isNew && !groupLocalModel.isNotified && group.serverModel.landscapes.isNotEmpty()) {
        val category = CategoryViewItem(groupId, Localizer.translate(group.serverModel.name))
        val items = category.items
        items.clear()
        items.addAll(createItems(groupId, group.serverModel.landscapes))
        result.add(category)
        u.groups.add(group)
      } else {
        val candidates: MutableList<LandscapeViewItem> = ArrayList()

        // Each landscape is taken only once across all groups
        collectNewLandscapes(group) { item: LandscapeViewItem ->
          if (u.landscapes.contains(item)) return@collectNewLandscapes
          candidates.add(item)
          u.landscapes.add(item)
        }

        if (candidates.isNotEmpty()) {
          newLandscapesCategory.items.addAll(candidates)
        }
      }
    }

    if (!newLandscapesCategory.items.isEmpty()) {
      result.add(0, newLandscapesCategory)
    }

    Log2.l(
      TAG, "composeItemList: finished in %d ms, landscapes=%d, categories %d",
      System.currentTimeMillis() - startTime, newLandscapesCategory.items.size, result.size
    )

    // Only a compose that showed something replaces what the next successful finish will mark.
    if (!u.isEmpty()) {
      pendingUpdates = u
    }

    return result
  }

  /**
   * When the showcase is not loaded yet, the list is composed from the read-finished callback
   * instead of immediately.
   */
  fun refreshItems() {
    val showcaseRepo = YoModel.showcaseRepo
    if (showcaseRepo.showcaseModel.isLoaded) {
      groupItems.value = composeItemList()
    } else {
      showcaseRepo.readShowcaseDatabase()
      showcaseRepo.onReadShowcaseFinished.add {
        groupItems.value = composeItemList()
      }
    }
  }

  /**
   * Returns the first item of the first category. The exception is when that category is the
   * shared new-landscapes one and another follows; then the second category is used, e.g. [newww,
   * A] gives A's first landscape. Indexing items[0] holds because composeItemList only adds
   * non-empty categories.
   */
  fun getFirstLandscapeId(): String? {
    val list = groupItems.value ?: return null
    if (list.isEmpty()) return null
    val first: CategoryViewItem = list[0]
    val forecast = first.id != NEW_FEATURES_CATEGORY_ID || list.size == 1
    return if (forecast) first.items[0].landscapeId
    else list[1].items[0].landscapeId
  }

  /**
   * Must run on the system thread. A cancelled finish keeps the pending updates, so a later
   * uncancelled finish can still mark them.
   */
  fun onGuideFinish(cancelled: Boolean) {
    Log2.l(TAG, "onGuideFinish: cancelled=%b", cancelled)
    SystemContext.getInstance().ensureThread()
    if (cancelled) return
    GeneralSettings.setNewLandscapesNotificationPending(false)
    flushPendingUpdates()
  }

  fun emitNewItem(item: LandscapeViewItem) {
    newLandscapeItem.value = item
  }

  private class PendingUpdates {
    val landscapes: MutableList<LandscapeViewItem> = ArrayList()
    val groups: MutableList<GroupModel> = ArrayList()

    fun isEmpty(): Boolean {
      return landscapes.isEmpty() && groups.isEmpty()
    }
  }

  companion object {
    private const val TAG = "NewLandscapeViewModel"
    /**
     * Group categories use groupId.toString() as their id, so this value tells the shared category
     * apart from them.
     */
    private const val NEW_FEATURES_CATEGORY_ID = "newww"

    private fun createItems(
      categoryId: String,
      landscapes: List<ShowcaseLandscapeModel>
    ): List<LandscapeViewItem> {
      val items: MutableList<LandscapeViewItem> = ArrayList()
      for (it in landscapes) {
        items.add(ShowcaseViewItemRepository.createLandscapeItem(categoryId, it))
      }
      return items
    }
  }
}
