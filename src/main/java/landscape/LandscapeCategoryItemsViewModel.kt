package landscape

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.Logger
import app.filter.AuthorLandscapeRepository
import app.filter.ImportedLandscapeRepository
import app.landscape.LandscapeArgsFactory
import app.landscape4.ActionModeController
import app.organizer.ActionModeState
import app.organizer.CategoryViewItem
import app.organizer.LandscapeListItem
import app.organizer.LandscapeViewItem
import app.util.Bundle2
import app.compat.bundleToMap
import common.DialogRequest
import common.IntentData
import items.DocumentsLandscapeRepository
import items.FileLandscapeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.debug2.Localizer
import livedata.ValueLiveData
import rs.lib.mp.event.Signal

/**
 * The organizer's page of one category's landscapes (the category's "more" page): its items, the
 * card opened from an item, action mode (share, delete) and what the card answers, handed on to
 * the organizer through the events below.
 */
class LandscapeCategoryItemsViewModel : ViewModel() {
    /** The progress shown while a delete or share of the picked items runs, or the items load. */
    val progressVisible = Signal<Boolean>()
    val items = Signal<List<LandscapeViewItem>>()
    val itemStateChanged = Signal<LandscapeListItem>()
    val actionModelChanged = Signal<ActionModeState>()
    /** Code 1 opens the landscape card (bundle: its arguments), code 2 shares (bundle: landscapeId). */
    val navigationRequests = Signal<IntentData>()
    /** The delete confirmation; each view of the page observes its own. */
    var dialogRequests = ValueLiveData<DialogRequest>()
        private set

    private val _itemsDeleted = MutableLiveData<List<LandscapeViewItem>>()
    /** The items deleted here; the organizer drops them from its own lists. */
    val itemsDeleted: LiveData<List<LandscapeViewItem>> get() = _itemsDeleted
    private val _itemEdited = MutableLiveData<LandscapeViewItem?>()
    /** An item whose landscape the card changed; the organizer reloads its category. */
    val itemEdited: LiveData<LandscapeViewItem?> get() = _itemEdited
    private val _unlockEvent = MutableLiveData<LandscapeViewItem?>()
    val unlockEvent: LiveData<LandscapeViewItem?> get() = _unlockEvent
    /** An item picked in the card: the organizer selects it. */
    val selectionEvent = Signal<LandscapeViewItem>()
    /** Asks the organizer for its full-version offer (the organizer closes with its code 12). */
    val resetEvent = Signal<Any?>()
    val surpriseEvent = Signal<String>()

    private val actionModeController = ActionModeController()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The category this page shows. */
    var category = CategoryViewItem("", "")
        private set
    private var locationId = ""
    private var isGeoLocation = false
    private var busy = false

    /** A stub loaded by the category's repository replaces it on this page. */
    private val repositoryChange = fun(change: LandscapeListItem?) {
        val update = change ?: return
        if (!update.loading || update.getCategoryId() != category.id) return
        val index = category.items.indexOfFirst { it.landscapeId == update.value.landscapeId }
        if (index == -1) return
        category.items[index] = update.value
        itemStateChanged.dispatch(LandscapeListItem.createHighlighted(index, update.value))
    }

    init {
        AuthorLandscapeRepository.changeEvent.addFunction(repositoryChange)
        ImportedLandscapeRepository.changeEvent.addFunction(repositoryChange)
        actionModeController.onDeleteItemCallback = { item ->
            val info = item.landscapeInfo
            when {
                info == null -> false
                info.localPath != null -> FileLandscapeRepository.canDelete(item) && FileLandscapeRepository.deleteLandscape(item)
                info.isContentUri -> DocumentsLandscapeRepository.canDelete(item) && DocumentsLandscapeRepository.deleteItemFiles(item)
                else -> false
            }
        }
        actionModeController.itemChanges.addFunction { change -> itemStateChanged.dispatch(change) }
        actionModeController.actionModeState.addFunction { state -> actionModelChanged.dispatch(state) }
        actionModeController.actionModeActive.addFunction { active -> setBusy(active == true) }
        actionModeController.deleteDialogEvent.addFunction { request -> dialogRequests.value = request }
        actionModeController.removedItems.addFunction { removed -> _itemsDeleted.value = removed }
        actionModeController.navigationRequests.addFunction { request ->
            // The action mode's share (its code 1) is this page's code 2.
            val share = IntentData()
            share.code = 2
            share.bundle = request?.bundle
            navigationRequests.dispatch(share)
        }
    }

    fun setArgs(args: Bundle2) {
        locationId = args.getStringOr("locationId", "")
        isGeoLocation = args.getBooleanOr("isGeoLocation", false)
        category = CategoryViewItem.fromJsonString(args.getStringOr("category", "{}"))
        actionModeController.setCategoryViewItemMap(mapOf(category.id to category))
        if (category.items.isNotEmpty()) {
            items.dispatch(category.items)
            return
        }
        // The organizer hands a very large category over without its items: they load here.
        setBusy(true)
        scope.launch {
            val loaded = withContext(Dispatchers.IO) {
                when (category.id) {
                    "author" -> AuthorLandscapeRepository.loadAuthorLandscapes()
                    "recent" -> ImportedLandscapeRepository.loadRecentLandscapes()
                    else -> emptyList()
                }
            }
            category.items = loaded.toMutableList()
            setBusy(false)
            items.dispatch(category.items)
        }
    }

    fun getTitle(): String = Localizer.translate(category.title)

    /** Back is held while a delete or load runs. */
    fun isBusy(): Boolean = busy

    fun onItemTap(position: Int, item: LandscapeViewItem) {
        Logger.log(TAG, "onItemTap: $item")
        if (actionModeController.actionModeState.value.started) {
            actionModeController.onActionModeSelectItem(position, item)
            return
        }
        val request = IntentData()
        request.code = 1
        request.bundle = LandscapeArgsFactory.create(locationId, isGeoLocation, item, false, 0, null)
        navigationRequests.dispatch(request)
    }

    fun onItemLongPress(position: Int, item: LandscapeViewItem): Boolean {
        if (item.supportsActionMode && !actionModeController.actionModeState.value.started) {
            actionModeController.onStartActionMode(position, item)
            return true
        }
        return false
    }

    /** A stub row's landscape info loads as the row is bound, as the organizer's rows do. */
    fun onItemSelect(item: LandscapeViewItem) {
        if (!item.isStub) return
        when (item.category) {
            "author" -> AuthorLandscapeRepository.loadLandscapeInfo(item)
            "recent" -> ImportedLandscapeRepository.loadLandscapeInfo(item)
        }
    }

    /** An action of the action mode bar (16 share, 4096 delete). */
    fun onActionMenuItemClick(itemId: Int) {
        actionModeController.onActionMenuItemClick(itemId)
    }

    /** The action mode bar was closed. */
    fun onActionModeClose() {
        actionModeController.cancelActionMode()
    }

    /** Yes in the delete confirmation. */
    fun onDeleteConfirmed() {
        dialogRequests.value = DialogRequest(false)
        actionModeController.onDeleteConfirmed()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log(TAG, "onActivityResult: request=$requestCode, result=$resultCode")
        // The share is over, whatever it answered: action mode ends.
        if (requestCode == 2) {
            actionModeController.cancelActionMode()
            return
        }
        if (requestCode != 1 || data == null) return
        val extras = Bundle2(data.extras?.bundleToMap() ?: emptyMap())
        val item = LandscapeViewItem.fromJsonString(extras.getStringOr("item", "{}"))
        // The card's 12 (its landscape deleted) asks nothing more, as when the organizer opens it.
        when (resultCode) {
            10 -> if (extras.getBooleanOr("extra_landscape_unlocked", false)) _unlockEvent.value = item else selectionEvent.dispatch(item)
            13 -> _itemEdited.value = item
            14 -> surpriseEvent.dispatch(extras.getStringOr("extra_surprise_id", ""))
        }
    }

    /** The page's view is gone: the listeners it added go with it (a new view adds its own). */
    fun dispose() {
        progressVisible.removeAll()
        items.removeAll()
        itemStateChanged.removeAll()
        actionModelChanged.removeAll()
        navigationRequests.removeAll()
        dialogRequests = ValueLiveData()
    }

    override fun onCleared() {
        AuthorLandscapeRepository.changeEvent.removeFunction(repositoryChange)
        ImportedLandscapeRepository.changeEvent.removeFunction(repositoryChange)
        actionModeController.dispose()
        scope.cancel()
    }

    private fun setBusy(value: Boolean) {
        busy = value
        progressVisible.dispatch(value)
    }

    private companion object {
        const val TAG = "LandscapeOrganizer::LandscapeCategoryItemsViewModel"
    }
}
