/*
 * Builds the showcase list of landscape categories from the showcase model in YoModel.showcaseRepo
 * and publishes it through resultEvent as a Resource that moves from idle to loading and then to
 * success or error. loadMore picks a path depending on whether the showcase is still loading,
 * already in memory, or must first be read from the database. Each path ends in a prepare-results
 * task: doRun turns groups into sorted CategoryViewItems, and doFinish filters their landscapes,
 * caches the list in items and publishes it. A license listener registered at construction reruns
 * loadMore when the unlimited status flips, and refresh detaches it along with all resultEvent
 * observers.
 */
package app.filter

import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import app.util.GeoUtils
import common.Resource
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseViewItemRepository: LandscapeFilter {
    /**
     * Starts idle, and filter only triggers loadMore while it is idle. loadMore sets it to loading
     * at once, so repeated calls return early until success or error is published.
     */
    val resultEvent = ObservableValue<Resource<MutableList<CategoryViewItem>>>(Resource.idle())
    /**
     * Cached so onLicenseChange reacts only to a real change. toGroupItem also reads it to clear
     * the premium flag on every landscape.
     */
    private var unlimited = YoModel.licenseManager.isUnlimited
    /**
     * Held in a field so refresh can remove this exact lambda instance from
     * licenseManager.onChange.
     */
    private val licenseListener: (Any?) -> Unit = { onLicenseChange() }
    /**
     * Holds the last list published by a finished prepare task. handleUpdateTaskFinished
     * republishes it when a server load fails.
     */
    private var items: List<CategoryViewItem> = ArrayList()

    init {
        YoModel.licenseManager.onChange.add(licenseListener)
    }

    // Two weeks in milliseconds
    private fun getNewThreshold(): Long {
        // 2 * 7 * 24 * 3600 is 1,209,600 as an Int, and multiplying by 1000L widens it to the Long
        // 1,209,600,000 ms.
        return 2 * 7 * 24 * 3600 * 1000L
    }

    /**
     * Converts one showcase group into a category, using its group id as the string id and the
     * translated server name as its title.
     */
    private fun toGroupItem(model: GroupModel): CategoryViewItem {
        val id = model.groupId.toString()

        val serverModel = model.serverModel
        val localModel = model.localModel
        val category = CategoryViewItem(id, Localizer.translate(serverModel.name))

        category.isServerCategory = true
        category.isPremium = serverModel.isPremium

        // A group counts as new only if its local isNew flag is set and it is under two weeks old.
        // For example, a group stamped three days ago is new with age about 259,200,000 ms, while
        // one stamped fifteen days ago is not.
        val age = System.currentTimeMillis() - localModel.timestamp
        category.isNew = age < getNewThreshold() && localModel.isNew
        if (category.isNew) {
            category.age = age
        }

        val items = mutableListOf<LandscapeViewItem>()
        category.items = items

        // The debug option or an unlimited license clears premium here. updateLandscapeStatus
        // recomputes the flag later, during doFinish.
        val disablePremiumLandscapeLocking = DebugOptions.isLandscapesLockingDisabled
        val landscapeModels = serverModel.landscapes
        val n = landscapeModels.size

        for (i in 0 until n) {
            val landscapeModel = landscapeModels[i]
            val item = createLandscapeItem(id, landscapeModel)

            if(disablePremiumLandscapeLocking || unlimited) {
                item.isPremium = false
            }

            items.add(item)
        }

        // The link flag is set only for group id "13"; createLandscapeItem likewise copies
        // downloads only for that category.
        category.showLink = id == "13"

        return category
    }

    private fun createPrepareResultsTask(): Task2 {
        // doRun fills results from prepareResults. doFinish then filters each category's
        // landscapes, stores the list in items and publishes it as success.
        return object : ResultTask<MutableList<CategoryViewItem>>() {

            private val results = mutableListOf<CategoryViewItem>()

            override fun getResult(): MutableList<CategoryViewItem> {
                return results
            }

            override fun doFinish(e: TaskEvent) {
                val resultItems = updateCategoryLandscapes(results)
                Logger.log(TAG, "createPrepareResultsTask: finished. Item count ${resultItems.size}")
                items = resultItems
                resultEvent.value = Resource.success(resultItems)
            }

            override fun doRun() {
                // Cleared first so that running the task again does not append to the previous
                // results.
                this.results.clear()
                this.results.addAll(prepareResults())
            }
        }
    }

    /**
     * Reloads only when the unlimited status actually changes. If a load is already running,
     * loadMore returns without starting another.
     */
    private fun onLicenseChange() {
        Logger.log(TAG, "onLicenseChange")
        val fullVersion = YoModel.licenseManager.isUnlimited
        if(fullVersion != unlimited) {
            unlimited = fullVersion
            loadMore()
        }
    }

    /**
     * Runs once the showcase server load signals completion. If the model is loaded, the cache is
     * dropped and rebuilt; if not, the last items are republished as success, or an error with
     * null data is published when there are none.
     */
    private fun handleUpdateTaskFinished() {
        val showcaseRepo = YoModel.showcaseRepo
        val ok = showcaseRepo.showcaseModel.isLoaded
        Logger.log(TAG, "handleUpdateTaskFinished: ok=$ok")
        if (ok) {
            // Invalidate cached items
            items = emptyList()
        }
        if (ok) {
            createPrepareResultsTask().start()
        } else if (items.isNotEmpty()) {
            resultEvent.value = Resource.success(items.toMutableList())
        } else {
            resultEvent.value = Resource.error(null)
        }
    }

    private fun prepareResults(): MutableList<CategoryViewItem> {
        GeoUtils.assertNotWorkerThread()
        Logger.log(TAG, "prepareResults")
        val startTime = System.currentTimeMillis()
        val showcase = YoModel.showcaseRepo.showcaseModel
        // Pre-sized to the group count, since exactly one category is added per group.
        val result = ArrayList<CategoryViewItem>(showcase.groups.size)
        val n = showcase.groups.size

        for (i in 0 until n) {
            val item = toGroupItem(showcase.groups[i])
            result.add(item)
        }

        // Snapshot taken because sortWith reorders result in place, and the comparator needs the
        // pre-sort positions to break ties.
        val originalOrderItems = result.toList()
        // New categories move to the front and everything else keeps server order. For example, A
        // (old), B (new), C (old) becomes B, A, C.
        result.sortWith(Comparator { o1, o2 ->  compareItems(originalOrderItems, o1, o2) })

        Logger.debug(TAG, "prepareResults: finished in ${System.currentTimeMillis() - startTime} ms")
        return result
    }

    private fun compareItems(
        originalOrderItems: List<CategoryViewItem>,
        o1: CategoryViewItem,
        o2: CategoryViewItem): Int {
        val o1ItemIsNewCategory = o1.isNew
        // A new category sorts before an old one. Two categories with the same newness fall back
        // to the difference of their indexOf positions in the snapshot.
        return if (o1ItemIsNewCategory && !o2.isNew) {
            -1
        } else if (!o1ItemIsNewCategory && o2.isNew) {
            1
        } else {
            originalOrderItems.indexOf(o1) - originalOrderItems.indexOf(o2)
        }
    }

    /**
     * On success, appends the published categories to the given list. When idle, it starts loading
     * and returns the list unchanged, and it also returns the list unchanged while loading or
     * after an error.
     */
    override fun filter(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        Logger.log(TAG, "composeItemList")
        if (resultEvent.value.isSuccess) {
            val data: List<CategoryViewItem>? = resultEvent.value.data
            if (data != null) {
                list.addAll(data)
            }
        } else if (resultEvent.value.isIdle) {
            loadMore()
        }
        return list
    }

    fun loadMore() {
        Logger.log(TAG, "loadMore:")

        GeoUtils.flushWorker()
        if (resultEvent.value.isLoading) {
            Logger.log(TAG, "loadMore: Already loading")
            return
        }

        // Set before any branch, so any call made during the load sees loading and returns early.
        resultEvent.value = Resource.loading()

        val showcaseRepository = checkNotNull(YoModel.showcaseRepo)
        // A server load is already running, so the result is built only after it finishes.
        if (showcaseRepository.isShowcaseLoading) {
            Logger.log(TAG, "loadMore: waiting for update task to finish")
            showcaseRepository.onShowcaseLoadFinished.addOnce { handleUpdateTaskFinished() }
            return
        }

        val showcaseModel = showcaseRepository.showcaseModel
        // With the model already in memory, the result is built from it first, and only after that
        // task finishes is a server load requested.
        if(showcaseModel.isLoaded) {
            Logger.log(TAG, "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            task.onFinishSignal.addOnce { showcaseRepository.requestLoadShowcaseTask() }
            task.start()
        } else {
            Logger.log(TAG, "loadMore: loading showcase from DB")
            showcaseRepository.readShowcaseDatabase()
            // After the database read, a loaded model is shown at once and then refreshed from the
            // server. Otherwise the code waits for the server load, and handleUpdateTaskFinished
            // decides between success and error.
            showcaseRepository.onReadShowcaseFinished.addOnce {
                if(showcaseRepository.showcaseModel.isLoaded) {
                    Logger.log(TAG, "loadMore: preparing result from cache")
                    val task = createPrepareResultsTask()
                    task.onFinishSignal.addOnce {
                        showcaseRepository.requestLoadShowcaseTask()
                        showcaseRepository.onShowcaseLoadFinished.addOnce { handleUpdateTaskFinished() }
                    }
                    task.start()
                } else {
                    Logger.log(TAG, "loadMore: waiting for update task to finish")
                    showcaseRepository.requestLoadShowcaseTask()
                    showcaseRepository.onShowcaseLoadFinished.addOnce { handleUpdateTaskFinished() }
                }
            }
        }
    }

    /**
     * Only detaches listeners; the current resultEvent value and cached items are left as they
     * are.
     */
    fun refresh() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        resultEvent.removeAll()
    }

    /**
     * Updates the premium status of a landscape item.
     */
    fun refreshLandscapeItem(item: LandscapeViewItem) {
        updateLandscapeStatus(item)
    }

    /**
     * The two flags limit crash reports to one per kind for each call, while every landscape
     * lacking data is still dropped.
     */
    private fun updateCategoryLandscapes(categories: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        var assetReported = false
        var serverInfIsReported = false
        GeoUtils.flushWorker()
        val startTime = TimeUtils.currentTimeMillis()
        for (category in categories) {
            val items = category.items
            val filteredItems = ArrayList<LandscapeViewItem>()
            for (item in items) {
                val info = LandscapeInfoCollection.get(item.landscapeId)
                val add = if (info == null) {
                    if (!assetReported) {
                        CrashReporter.report(RuntimeException("LandscapeInfo missing for ${item.landscapeId}"))
                        assetReported = true
                        // Do not display landscapes without a local copy
                        false
                    } else {
                        false
                    }
                } else if (info.serverInfo != null) {
                    // A landscape is marked new only when its category is not already new, its
                    // info is under two weeks old, and info.isNew is set.
                    val isNew = !category.isNew && System.currentTimeMillis() - info.timestamp < getNewThreshold()
                    item.isNew = isNew
                    if (isNew) item.isNew = info.isNew
                    updateLandscapeStatus(item)
                    true
                } else {
                    // Do not display landscapes without a server copy
                    if (!serverInfIsReported) {
                        CrashReporter.report(RuntimeException("ServerInfo missing for ${item.landscapeId}"))
                        serverInfIsReported = true
                    }
                    false
                }
                if (add) {
                    filteredItems.add(item)
                }
            }
            // Replaces the category's list with only the landscapes that have both a
            // LandscapeInfoCollection entry and server info.
            category.items = filteredItems.toMutableList()
        }

        Logger.debug(TAG, "updateCategoryLandscapes: finished in ${System.currentTimeMillis() - startTime} ms")
        return categories
    }

    /**
     * checkNotNull throws if the info or its serverInfo is missing, so callers must pass
     * landscapes that already have both. Premium is set only on a free license for a
     * server-premium landscape with locking enabled; in trial mode such an item becomes favorite
     * and non-premium instead.
     */
    private fun updateLandscapeStatus(item: LandscapeViewItem) {
        val info =
            checkNotNull((LandscapeInfoCollection.get(item.landscapeId)))
        val serverInfo = checkNotNull((info.serverInfo))
        item.isPremium = false
        val freeVersion = YoModel.licenseManager.isFree()
        if (freeVersion) {
            val disablePremiumLandscapeLocking = DebugOptions.isLandscapesLockingDisabled
            val isPremium = serverInfo.isPremium && !disablePremiumLandscapeLocking
            item.isPremium = isPremium
            if (isPremium) {
                item.isFavorite = info.isTrialMode
                item.isPremium = !item.isFavorite
            }
        }
    }

    /**
     * Save some user-related states, like "new"
     */
    fun saveItemNewState(item: CategoryViewItem) {
        // The category id must parse as an Int. A non-numeric id prints a stack trace and returns,
        // and an unknown group id returns silently.
        GeoUtils.flushWorker()
        val showcase = YoModel.showcaseRepo.showcaseModel
        val groupId: Int
        try {
            groupId = item.id.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return
        }
        val group = showcase.groups.firstOrNull { it.groupId == groupId.toLong() } ?: return

        group.localModel.isNew = item.isNew
        // Marked as notified whatever isNew value is saved, then written asynchronously.
        group.localModel.isNotified = true

        YoModel.showcaseRepo.writeGroupAsync(group)
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::ShowcaseViewItemRepository"

        /**
         * Builds a view item with photo and thumbnail URLs resolved from the landscape id; the
         * title is set but hidden.
         */
        fun createLandscapeItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val id = landscapeModel.id.toString()
            val url = LandscapeServer.resolvePhotoLandscapeUrl(id)
            val result = LandscapeViewItem(category, url)

            result.shortId = id
            result.title = landscapeModel.name
            result.showTitle = false
            result.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(id)

            if ("13".equals(category, ignoreCase = true)) {
                result.downloads = landscapeModel.downloads.toLong()
            }

            result.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)

            return result
        }
    }

}
