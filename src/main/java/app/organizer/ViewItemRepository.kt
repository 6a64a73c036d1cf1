/*
 * Assembles and maintains the landscape category list for an organizer screen, drawing on several
 * LandscapeFilter repositories registered under category names. The constructor registers the
 * repositories and subscribes to their change events. applyOrganizerParams must run before
 * loadItems or any reload of "recent", because both read the lateinit landscapeOrganizerParams.
 * loadItems threads a list through each repository's filter, publishes it through categoriesEvent
 * and starts reload tasks. Each task's finish step replaces or drops a category and emits
 * CategoryOptions through reloadEvents. categoriesByName is the shared id lookup that loading,
 * showcase results and reload finishes all write to.
 */
package app.organizer

import androidx.lifecycle.LiveData
import common.Resource
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.filter.AuthorLandscapeRepository
import app.filter.ImportedLandscapeRepository
import app.filter.LandscapeFilter
import app.filter.NativeLandscapeRepository
import app.filter.RandomLandscapeRepository
import app.filter.ShowcaseViewItemRepository
import items.DocumentsLandscapeRepository
import items.FileLandscapeRepository
import app.landscape.organizer.LandscapeOrganizerParams
import app.media.SingleEventLiveData
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import settings.AppSettings
import app.util.GeoUtils
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * clientTag is used only as the prefix of the log tag.
 */
class ViewItemRepository(clientTag: String) {
	private lateinit var landscapeOrganizerParams: LandscapeOrganizerParams
	val categoriesEvent = ObservableValue<MutableList<CategoryViewItem>?>(null)

	/**
	 * Recent and author changes are first mirrored onto the matching cached native item, then
	 * applied to the item's own category.
	 */
	private val recentListener = fun(value: LandscapeListItem?) {
		val e = checkNotNull(value)
		onNativeItemChanged(e)
		applyItemChange(e)
	}

	private val authorListener = fun(value: LandscapeListItem?) {
		val e = checkNotNull(value)
		onNativeItemChanged(e)
		applyItemChange(e)
	}

	/**
	 * Native repository changes are forwarded unchanged to itemChangedEvent subscribers.
	 */
	private val itemListener = fun (value: LandscapeListItem?) {
		val e = checkNotNull(value)
		itemChangedEvent.dispatch(e)
	}

	private val showcaseListener = fun(value: Resource<MutableList<CategoryViewItem>>?) {
		val r = checkNotNull(value)
		// Loading states are ignored, and a null data payload is treated as an empty list.
		if (r.isLoading) return
		val categories = r.data ?: emptyList()
		// keep the current categories when an empty result arrives
		if (categories.isNotEmpty() || categoriesEvent.value == null) {
			updateCategories(categories)
		}
	}

	/**
	 * Id lookup of categories, exposed read-only as categoryMap; entries are added or replaced but
	 * only removed when a reload finds a category empty.
	 */
	private val categoriesByName = HashMap<String, CategoryViewItem>()
	/**
	 * Carries one CategoryOptions per reload outcome to whoever observes reloadEvents.
	 */
	private val reloadLiveData = SingleEventLiveData<CategoryOptions>()
	private val repositories = HashMap<String, LandscapeFilter>()
	/**
	 * Ordered category ids. loadItems visits them in this order, and compareCategories ranks by
	 * it; in full mode the order is create_landscape, native, random, near, author, recent,
	 * showcaseRepo.
	 */
	private val categoryIds = ArrayList<String>()
	/**
	 * Placeholder categories, built on first use and then reused on every loadItems.
	 */
	private val createLandscapeLazy = lazy { CategoryViewItem("create_landscape", "") }
	private val currentLazy = lazy { CategoryViewItem("current", "") }
	@JvmField
	var itemChangedEvent = Signal<LandscapeListItem>()
	private val logTag = clientTag + "::ViewItemRepository"
	
	init {
		GeoUtils.flushWorker()
		
		// create_landscape is added before any repository so it leads the ordering.
		if (!AppSettings.isLimitedMode) {
			categoryIds.add("create_landscape")
		}
		
		val nativeRepo = NativeLandscapeRepository()
		// The third argument only decides whether the id joins categoryIds; the repository is
		// registered either way.
		registerCategory("native", nativeRepo, true)
		nativeRepo.changes.addFunction(itemListener)
		registerCategory("random", RandomLandscapeRepository(), !AppSettings.isLimitedMode)
		registerCategory("near", LocationLandscapeRepository(), true)
		
		val authorRepo = AuthorLandscapeRepository
		registerCategory("author", authorRepo, !AppSettings.isLimitedMode)
		authorRepo.changeEvent.addFunction(authorListener)
		
		val recentRepo = ImportedLandscapeRepository
		registerCategory("recent", recentRepo, !AppSettings.isLimitedMode)
		recentRepo.changeEvent.addFunction(recentListener)
		
		val showcaseRepo = ShowcaseViewItemRepository()
		registerCategory("showcaseRepo", showcaseRepo, true)
		showcaseRepo.resultEvent.addFunction(showcaseListener)
	}

	/**
	 * Only author and recent can load items. Any other id is reported and returns null, which
	 * leaves the reload task's options unset so its finish step does nothing.
	 */
	private fun loadCategoryItems(cat: String): List<LandscapeViewItem>? {
		Logger.log(logTag, "loadCategoryItems: $cat")
		if (cat == "author") {
			return checkNotNull(getRepository<AuthorLandscapeRepository>(cat)).loadAuthorLandscapes()
		}
		if (cat == "recent") {
			return checkNotNull(getRepository<ImportedLandscapeRepository>(cat)).loadRecentLandscapes()
		}
		CrashReporter.report(Exception("loadCategoryItems NOT implemented for $cat"))
		return null
	}

	/**
	 * Keeps existing categories except server and banner ones, then appends the incoming list. For
	 * example, existing [native, serverA, banner] with incoming [serverB] gives [native, serverB];
	 * the dropped entries stay in categoriesByName.
	 */
	private fun updateCategories(list: List<CategoryViewItem>) {
		val existingList = categoriesEvent.value ?: emptyList()
		val result = ArrayList<CategoryViewItem>(list.size + 5)
		for (cat in existingList) {
			if (cat.isServerCategory || cat.id == "banner") {
				continue
			}
			result.add(cat)
		}
		for (cat in list) {
			categoriesByName[cat.id] = cat
			result.add(cat)
		}
		categoriesEvent.value = result
	}
		
	private fun sortCategories(list: List<CategoryViewItem>): MutableList<CategoryViewItem> {
		val result = list.toMutableList()
		result.sortWith(Comparator { e1, e2 -> compareCategories(e1, e2) })
		return result
	}
	
	// categories listed in categoryIds come first, in that order
	private fun compareCategories(cat1: CategoryViewItem, cat2: CategoryViewItem): Int {
		val known1 = categoryIds.indexOf(cat1.id) >= 0
		val known2 = categoryIds.indexOf(cat2.id) >= 0
		// Worked values with categoryIds [native, near]: native vs near gives 0 - 1 = -1; a listed
		// id vs an unlisted one gives -1, and the reverse gives 1. Two unlisted ids give 0, so
		// sortWith's stable sort keeps them in their existing relative order.
		return if (known1 && known2) categoryIds.indexOf(cat1.id) - categoryIds.indexOf(cat2.id) else if (!known2) if (known1) -1 else 0 else 1
	}

	@Synchronized
	fun getCategory(category: String): CategoryViewItem? {
		return categoriesByName[category]
	}

	/**
	 * Requires a random category with at least one item. A reload event is emitted only when the
	 * repository actually changed the first item's thumbnail URL.
	 */
	private fun reloadRandomCategory() {
		val category = checkNotNull(categoriesByName["random"])
		val prevThumbnailUrl = category.items[0].thumbnailUrl
		val repository = checkNotNull(getRepository<RandomLandscapeRepository>("random"))
		repository.updateCategoryThumbnail(category)
		if (category.items[0].thumbnailUrl != prevThumbnailUrl) {
			var options = CategoryOptions("random")
			options.isEnabled = true
			reloadLiveData.setValue(options)
		}
	}

	private val createLandscapeCategory: CategoryViewItem
		get() = createLandscapeLazy.value

	private val currentCategory: CategoryViewItem
		get() = currentLazy.value

	/**
	 * Inserts an empty, locked recent category and re-sorts so it lands at its categoryIds
	 * position. This needs categoriesEvent to hold a list already, and in limited mode it adds
	 * nothing.
	 */
	private fun addRecentCategory() {
		if (getCategory("recent") != null) {
			return
		}
		val category = CategoryViewItem("recent", Localizer.translate("Recent"))
		category.items.clear()
		if (!AppSettings.isLimitedMode) {
			category.isLocked = true
		}
		if (!AppSettings.isLimitedMode) {
			categoriesByName[category.id] = category
			val categories = checkNotNull(categoriesEvent.value)
			categories.add(category)
			categoriesEvent.value = sortCategories(categories)
		}
	}

	private fun startReloadTask(c: String): Task2? {
		val category = getCategory(c)
		// A missing category fails fast in debug builds; other builds report it and start no task.
		if (BuildConfig.IS_BUILD_DEBUG && category == null) throw IllegalStateException("Category item missing")
		if (category == null) {
			CrashReporter.report(IllegalStateException("Category item missing"))
			return null
		}

		val task: Task2 = object : CoroutineTask(TimeUtils.getGlobalScope()) {

			private var options: CategoryOptions? = null

			override fun doRun() {
				Logger.log(logTag, "startReloadTask: doRun")
				val items = loadCategoryItems(c) ?: return
				Logger.log(logTag, "startReloadTask: ${items.size} items loaded in category $c")
				val options = CategoryOptions(c)
				// Non-author categories with no loaded items are marked expanded, and only
				// non-expanded results are enabled. Author keeps CategoryOptions' default
				// isExpanded.
				if ("author" != category.id) {
					options.isExpanded = items.isEmpty()
				}
				if (!options.isExpanded) {
					options.isEnabled = true
				}
				this.options = options
			}

			override fun doFinish(e: TaskEvent) {
				val options = options ?: return

				val source = category
				source.isLocked = false
				// The captured category is copied, emptied and refilled by its repository, so the
				// list gets a fresh object rather than a mutated one.
				val updated = source.copy()
				updated.items.clear()
				updateCategoryViewItem(updated)

				categoriesByName[c] = updated
				// More than two items turns on showMore; for example, 3 items sets it and 2 do
				// not.
				updated.showMore = updated.items.size > 2

				// Without a published list, the map is updated but no reload event is emitted.
				val list = categoriesEvent.value ?: return
				if (!options.isExpanded) {
					val catId = c
					val index = list.indexOfFirst { cat -> cat.id == catId }
					// Replacement matches by id, while removal below uses the object captured when
					// the task started.
					if (index != -1) list.set(index, updated)
				} else {
					categoriesByName.remove(c)
					list.remove(category)
				}
				reloadLiveData.setValue(options)
			}
		}
		task.start()
		return task
	}

	private fun updateCategoryViewItem(e: CategoryViewItem) {
		GeoUtils.flushWorker()
		Logger.log(logTag, "updateCategoryViewItem: ${e.id}")
		when (e.id) {
			"author" -> getRepository<AuthorLandscapeRepository>("author")?.populateCategoryItem(e)
			"recent" -> {
				val repository = checkNotNull(getRepository<ImportedLandscapeRepository>("recent"))
				// A recent repository with no landscapes leaves the category empty.
				if (repository.landscapes.isEmpty()) {
					return
				}
				repository.populateCategoryItem(e)
				// Marks the organizer's selected landscape, if present, as selected within recent.
				if (landscapeOrganizerParams.selectedLandscapeId == null) return
				val found = e.items.find { item -> item.landscapeId == landscapeOrganizerParams.selectedLandscapeId } ?: return
				found.isSelected = true
			}
			else -> CrashReporter.report(Exception("reloadCategoryItems NOT implemented for ${e.id}"))
		}
	}

	fun reloadCategory(category: String): Task2? {
		Logger.log(logTag, "reloadCategoryItems: $category")
		GeoUtils.flushWorker()
		// Random is refreshed synchronously and never returns a task.
		if ("random" == category) {
			reloadRandomCategory()
			return null
		}
		var item = getCategory(category)
		// item was read before the recent category was added, so the lock step below is skipped in
		// that case. startReloadTask looks the category up again.
		if (item == null && "recent" == category) {
      addRecentCategory()
    }
		if (item != null && item.items.isEmpty() && categoriesEvent.value != null) {
			item.isLocked = true
			// Reassigning the same list re-publishes it so observers see the locked state.
			categoriesEvent.value = categoriesEvent.value
		}
		return startReloadTask(category)
	}

	private fun onNativeItemChanged(item: LandscapeListItem) {
		val landscapeId = item.value.landscapeId
		val category = categoryMap["native"] ?: return
		// Only cached native items count; the dispatched item carries the native list index, not
		// the source index.
		val index = category.items.indexOfFirst { it.isCached && it.landscapeId == landscapeId }
		if (index != -1) {
			val viewItem = category.items[index]
			itemChangedEvent.dispatch(LandscapeListItem(index, viewItem, item.loading, item.done))
		}
	}

	/**
	 * A loading change replaces the item in place and a done change removes it. The original
	 * change is dispatched in every case, even when its category or item is not found.
	 */
	private fun applyItemChange(item: LandscapeListItem) {
		if (item.loading) {
			val category = categoriesByName[item.getCategoryId()]
			if (category != null) {
				val index = category.items.indexOfFirst { it.landscapeId == item.value.landscapeId }
				if (index != -1) {
					category.items[index] = item.value
				}
			}
		} else if (item.done) {
			val category = categoriesByName[item.getCategoryId()]
			if (category != null) {
				val index = category.items.indexOfFirst { it.landscapeId == item.value.landscapeId }
				if (index != -1) {
					category.items.removeAt(index)
				}
			}
		}

		itemChangedEvent.dispatch(item);
	}

	private fun registerCategory(name: String, repository: LandscapeFilter, defaultLocked: Boolean) {
		repositories[name] = repository
		if (defaultLocked) {
			categoryIds.add(name)
		}
	}

	@Suppress("UNCHECKED_CAST")
	private fun <T> getRepository(name: String): T? {
		// The unchecked cast is not verified here; a wrong type surfaces as ClassCastException
		// where the caller uses the result.
		return repositories[name] as T?
	}
	
	fun randomItem(): LandscapeViewItem? {
		val repo = checkNotNull(getRepository<RandomLandscapeRepository>("random"))
		// Returns null when the random repository has no current landscape.
		val id = repo.getCurrentLandscapeId() ?: return null
		return createRandomItem(id)
	}
	
	private fun createRandomItem(landscapeId: String): LandscapeViewItem {
		val category = "random"
		val landscapeManifest = LandscapeViewItem(category, landscapeId)
		// The thumbnail comes from the server, keyed by the short id parsed from the landscape id.
		var id = LandscapeServer.parseShortId(landscapeId)
		var thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(id)
		landscapeManifest.thumbnailUrl = thumbnailUrl
		landscapeManifest.showTitle = false
		landscapeManifest.shortId = id
		return landscapeManifest
	}
	
	/**
	 * Returns the first item with this landscapeId that also passes check.
	 */
	private fun findItem(list: List<LandscapeViewItem>, landscapeId: String, check: (item: LandscapeViewItem) -> Boolean): LandscapeViewItem? {
		for (i in list) {
			if (i.landscapeId != landscapeId) {
				continue
			}
			if (check(i)) {
				return i
			}
		}
		return null
	}

	fun isShowcaseLoaded(): Boolean {
		val repo = getRepository<ShowcaseViewItemRepository>("showcaseRepo")
		// False both while loading and when no result exists yet.
		return repo?.resultEvent?.value?.isLoading == false
	}

	fun canDeleteItem(item: LandscapeViewItem): Boolean {
		val info = checkNotNull(item.landscapeInfo)
		// A local path takes precedence over a content URI; items with neither cannot be deleted.
		return when {
				info.localPath != null -> FileLandscapeRepository.canDelete(item)
				info.isContentUri -> DocumentsLandscapeRepository.canDelete(item)
				else -> false
		}
	}

	fun persistItem(item: LandscapeViewItem) {
		when (item.category) {
			"author" -> getRepository<AuthorLandscapeRepository>("author")?.loadLandscapeInfo(item)
			"recent" -> getRepository<ImportedLandscapeRepository>("recent")?.loadLandscapeInfo(item)
			else -> throw IllegalStateException("Not supported")
		}
	}

	fun loadItems() {
		GeoUtils.flushWorker()
		val t = System.currentTimeMillis()
		var list: MutableList<CategoryViewItem> = ArrayList<CategoryViewItem>();
		for (id in categoryIds) {
			val repo = repositories[id]
			if (repo != null) {
				// Each filter receives the list built so far and returns the next one, which is
				// copied into a mutable list.
				list = ArrayList(repo.filter(list))
			}
			if (repo != null) {
				continue
			}
			// In selection mode, ids without a repository add no placeholder category.
			if (landscapeOrganizerParams.landscapeSelectionMode) {
				continue
			}
			when (id) {
				"create_landscape" -> list.add(createLandscapeCategory);
				"current" -> list.add(currentCategory);
				else -> {}
			}
		}
		for (l in list) {
			if (l.id != "banner") {
				categoriesByName[l.id] = l
			}
			// Locked categories, and author while it still holds stub items, are reloaded. These
			// reloads run before categoriesEvent receives the new list below.
			if (l.isLocked || ("author" == l.id && l.items.any { it.isStub })) {
				reloadCategory(l.id)
			}
		}
		Logger.log(logTag, "loadItems: finished in ${System.currentTimeMillis() - t} ms");
		categoriesEvent.value = list
	}

	fun onLandscapesDeleted(category: String, items: List<LandscapeViewItem>) {
		Logger.log(logTag, "onLandscapesDeletedFromCategory: cat=$category, count=${items.size}")
		// Only the item count is logged; the reload re-reads the category from its repository.
		reloadCategory(category)
	}

	fun applyOrganizerParams(landscapeOrganizerParams: LandscapeOrganizerParams) {
		this.landscapeOrganizerParams = landscapeOrganizerParams
		getRepository<NativeLandscapeRepository>("native")?.applyParams(landscapeOrganizerParams)
		getRepository<AuthorLandscapeRepository>("author")?.organizerParams = landscapeOrganizerParams
		getRepository<ImportedLandscapeRepository>("recent")?.organizerParams = landscapeOrganizerParams
		val repo = getRepository<RandomLandscapeRepository>("random")
		val landscapeId = landscapeOrganizerParams.scrollToLandscape
		// Random is enabled only when the organizer scrolls to "#random". The location info below
		// must be non-null.
		repo?.setEnabled("#random" == landscapeId);
		getRepository<LocationLandscapeRepository>("near")?.setLocationInfo(checkNotNull(landscapeOrganizerParams.locationInfo))
	}

	val reloadEvents: LiveData<CategoryOptions>
		get() = reloadLiveData

	val categoryMap: Map<String, CategoryViewItem>
		get() = categoriesByName

	fun findCategoryOf(landscapeId: String): String? {
		// Author is checked before recent, so a landscape available in both resolves to author.
		if (getRepository<AuthorLandscapeRepository>("author")?.isLandscapeAvailable(landscapeId) == true) {
			return "author"
		}
		if (getRepository<ImportedLandscapeRepository>("recent")?.isLandscapeAvailable(landscapeId) == true) {
			return "recent"
		}
		Logger.log(logTag, "Could not find category for $landscapeId")
		return null;
	}

	fun findItemWhere(landscapeId: String, condition: (item: LandscapeViewItem) -> Boolean): LandscapeViewItem? {
		// Requires a published category list; the first match in list order wins.
		for (category in checkNotNull(categoriesEvent.value)) {
			findItem(category.items, landscapeId, condition)?.let { return it }
		}
		return null
	}

	fun findLandscapeItem(categoryId: String, landscapeId: String): LandscapeViewItem? {
		// Author items come from the repository, not the cached category.
		if ("author" == categoryId) {
			return getRepository<AuthorLandscapeRepository>("author")?.findLandscapeItem(landscapeId)
		}
		return categoriesByName[categoryId]?.items?.find { it.landscapeId == landscapeId }
	}

	fun getShowcaseRepo(): ShowcaseViewItemRepository {
		return checkNotNull(getRepository<ShowcaseViewItemRepository>("showcaseRepo"))
	}

	fun selectShowcaseItem(category: String, landscapeId: String) {
		// Searches the showcase result's own data rather than categoriesByName, and returns
		// silently when there is nothing to match.
		val repo = getRepository<LandscapeFilter>("showcaseRepo")
		if (repo !is ShowcaseViewItemRepository) return
		(repo.resultEvent.value?.data ?: return)
				.find { it.id == category }
				?.items?.find { it.landscapeId == landscapeId }
				?.let { repo.refreshLandscapeItem(it) }
	}

	/**
	 * Unsubscribes from the showcase, author and recent repositories, refreshes the showcase and
	 * disposes the native repository, then drops every listener of this repository's own events.
	 */
	fun dispose() {
		getRepository<ShowcaseViewItemRepository>("showcaseRepo")?.resultEvent?.removeFunction(showcaseListener)
		getRepository<ShowcaseViewItemRepository>("showcaseRepo")?.refresh()
		getRepository<AuthorLandscapeRepository>("author")?.changeEvent?.removeFunction(authorListener)
		getRepository<ImportedLandscapeRepository>("recent")?.changeEvent?.removeFunction(recentListener)
		getRepository<NativeLandscapeRepository>("native")?.dispose()
		itemChangedEvent.removeAll()
		categoriesEvent.removeAll()
	}
}
