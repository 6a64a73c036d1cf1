/*
 * Tracks the multi-selection action mode of a landscape list. Items are picked or unpicked, an
 * action menu state is built from the picks, and share or delete requests become signal and
 * observable events for the UI. Every highlight or removal is reported through itemChanges as a
 * LandscapeListItem, located by the item's index in its category from categoryViewItemMap. That
 * map must therefore be set before picks are cleared or deleted. Deleting runs in a coroutine
 * task: doRun asks the delete callback about each picked item, then doFinish updates the lists,
 * leaves action mode and dispatches removedItems.
 */
package app.landscape4

import androidx.lifecycle.LiveData
import common.DialogRequest
import common.IntentData
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.media.SingleEventLiveData
import app.organizer.ActionModeState
import app.organizer.CategoryOptions
import app.organizer.CategoryViewItem
import app.organizer.LandscapeListItem
import app.organizer.LandscapeViewItem
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.util.Bundle2
import app.util.GeoUtils

class ActionModeController {
    @JvmField
    val removedItems = Signal<List<LandscapeViewItem>>()

    @JvmField
    var itemChanges = Signal<LandscapeListItem>()

    private var currentLandscapeId: String? = null
    /**
     * Deletes a single landscape item.
     * Returns true if the item was deleted, false otherwise.
     * Must be assigned before any delete operation.
     */
    lateinit var onDeleteItemCallback: (LandscapeViewItem) -> Boolean

    /**
     * Items currently picked, in pick order. Index 0 is the item shared and the one named in the
     * single-item delete message.
     */
    private val pickedItems = ArrayList<LandscapeViewItem>()
    /**
     * Non-null while a delete runs, so onDeleteConfirmed refuses to start a second one. It is
     * reset in doFinish and in dispose.
     */
    private var deleteTask: Task2? = null
    private var menuCallback: ((ActionModeState) -> Unit)? = null
    /**
     * Keyed by category id. Every picked item's category must be present, or clearing and deleting
     * throw.
     */
    private var categoryViewItemMap: Map<String, CategoryViewItem> = emptyMap()

    val actionModeState = ObservableValue<ActionModeState>(ActionModeState(false))
    /**
     * Set when the landscape matching currentLandscapeId is deleted, carrying that item's category
     * id with isEnabled true.
     */
    private val actionModeEventData = SingleEventLiveData<CategoryOptions>()
    val actionModeEvents: LiveData<CategoryOptions>
        get() = actionModeEventData

    val deleteDialogEvent = ObservableValue<DialogRequest?>(null)
    @JvmField
    val actionModeActive = ObservableValue(false)

    @JvmField
    val navigationRequests = Signal<IntentData>()

    fun setCurrentLandscapeId(id: String?) {
        currentLandscapeId = id
    }

    /**
     * Unselects every pick and dispatches a highlighted change only for picks still found in their
     * category list (an index of -1 gets no change). It ends by replacing the state with a new
     * inactive one.
     */
    fun clearPickedItems() {
        pickedItems.forEach {
            it.isSelected = false
            val category = categoryViewItemMap[it.category]
                ?: throw IllegalStateException("Required value was null.")
            val index = category.items.indexOf(it)
            if (index > -1) {
                val change = LandscapeListItem.createHighlighted(index, it)
                itemChanges.dispatch(change)
            }
        }
        pickedItems.clear()
        actionModeState.value = ActionModeState(false)
    }

    /**
     * Runs the delete callback on the thread that the item's info belongs to (a ThreadObject),
     * as the callback reads and changes it, while the delete task's worker waits.
     */
    private fun deleteOnInfoThread(item: LandscapeViewItem): Boolean {
        val thread = item.landscapeInfo?.threadController ?: return onDeleteItemCallback(item)
        var deleted = false
        thread.runAndWait { deleted = onDeleteItemCallback(item) }
        return deleted
    }

    /**
     * Called from the delete task's doRun. For three picks where the callback returns true, false
     * and true, the first and third go to pickedItemsToDelete and the second goes to
     * survivorItems.
     */
    private fun partitionPickedItems(
        pickedItemsToDelete: MutableList<LandscapeViewItem>,
        survivorItems: MutableList<LandscapeViewItem>
    ) {
        GeoUtils.assertNotWorkerThread()
        pickedItems.forEach {
            val deleted = deleteOnInfoThread(it)
            Logger.log(TAG, "deletePickedItems ${it.landscapeId} deleted $deleted")
            if (deleted) {
                pickedItemsToDelete.add(it)
            } else {
                survivorItems.add(it)
            }
        }
    }

    /**
     * Does nothing when action mode has not started. Otherwise it exits unless keepActionMode is
     * 1.
     */
    private fun exitActionModeIfActive(keepActionMode: Int) {
        if (!actionModeState.value.started) {
            return
        }
        if (keepActionMode != 1) {
            exitActionMode()
        }
    }

    /**
     * With more than one pick the message is plural. Otherwise the first pick's title is formatted
     * in, or an empty string if the title is null. pickedItems[0] throws on an empty list, so at
     * least one pick is needed.
     */
    private fun showDeleteConfirmation() {
        Logger.log(TAG, "onDeleteItemClick")
        val count = pickedItems.size
        val deleteMessage = if (count > 1) {
            Localizer.translate("Delete landscapes?")
        } else {
            Localizer.format("Delete landscape \"{0}\"?", pickedItems[0].title ?: "")
        }
        val dialogRequest = DialogRequest(true)
        dialogRequest.message = deleteMessage
        deleteDialogEvent.value = dialogRequest
    }

    /**
     * Shares only the first pick by dispatching navigation code 1 with its landscape id. It throws
     * if that item has no landscapeInfo.
     */
    private fun shareSelectedLandscape() {
        Logger.log(TAG, "onShareItemClick")
        actionModeActive.value = true
        val intentData = IntentData()
        intentData.code = 1
        val landscapeInfo = pickedItems[0].landscapeInfo
            ?: throw IllegalStateException("Required value was null.")
        intentData.bundle = Bundle2().apply {
            putString("landscapeId", landscapeInfo.id)
        }
        navigationRequests.dispatch(intentData)
    }

    /**
     * Any pick adds action 4096, and exactly one pick adds 16. More than one pick removes 16, 1
     * and 268435456, and 1 and 268435456 are also removed when the first pick is not in the
     * "author" category. For example, two author picks keep only 4096 of these ids.
     */
    private fun updateActionMenu(state: ActionModeState) {
        val isAuthor = pickedItems.isNotEmpty() && pickedItems[0].category == "author"
        if (pickedItems.isNotEmpty()) {
            state.addAction(4096)
        }
        if (pickedItems.size == 1) {
            state.addAction(16)
        } else {
            state.actions.removeById(268435456)
            state.actions.removeById(1)
            state.actions.removeById(16)
        }
        if (!isAuthor) {
            state.actions.removeById(268435456)
            state.actions.removeById(1)
        }
        menuCallback?.invoke(state)
    }

    /**
     * Runs from doFinish once the worker has split the picks. Survivors get an unhighlighting
     * change at their current index. Each removed item's selectable change is built before the
     * item leaves its category list, so it still carries the old row index.
     */
    private fun applyItemDeletions(
        survivorItems: List<LandscapeViewItem>,
        removedItems: List<LandscapeViewItem>
    ) {
        actionModeActive.value = false
        survivorItems.forEach {
            it.isSelected = false
            val category = this.categoryViewItemMap[it.category]
                ?: throw IllegalStateException("Required value was null.")
            val index = category.items.indexOf(it)
            val change = LandscapeListItem.createHighlighted(index, it)
            itemChanges.dispatch(change)
        }
        removedItems.forEach {
            val categoryViewItem = this.categoryViewItemMap[it.category]
                ?: throw IllegalStateException("Required value was null.")
            it.isSelected = false
            val index = categoryViewItem.items.indexOf(it)
            val change = LandscapeListItem.createSelectable(index, it)
            categoryViewItem.items.remove(it)
            itemChanges.dispatch(change)

            // The same landscape may also be listed in the "native" category.
            val categoryViewItem2 = this.categoryViewItemMap["native"]
            if (categoryViewItem2 != null) {
                val index2 = categoryViewItem2.items.indexOfFirst { item ->
                    item.isCached && item.landscapeId == it.landscapeId
                }
                if (index2 != -1) {
                    val item2 = categoryViewItem2.items[index2]
                    val change2 = LandscapeListItem.createSelectable(index2, item2)
                    itemChanges.dispatch(change2)
                }
            }

            // Deleting the current landscape is reported to observers.
            if (it.landscapeId == this.currentLandscapeId) {
                val options = CategoryOptions(categoryViewItem.id)
                options.isEnabled = true
                this.actionModeEventData.setValue(options)
            }
        }
        // Action mode ends before removals are announced, and removedItems is dispatched only when
        // at least one item was deleted.
        exitActionMode()
        if (removedItems.isNotEmpty()) {
            this.removedItems.dispatch(removedItems)
        }
    }

    /**
     * Drops the pending delete task after clearing its finish listeners, then clears the listeners
     * of every signal and observable. actionModeEvents is LiveData and is not touched here.
     */
    fun dispose() {
        deleteTask?.let {
            it.onFinishSignal.removeAll()
            deleteTask = null
        }
        itemChanges.removeAll()
        actionModeActive.removeAll()
        actionModeState.removeAll()
        navigationRequests.removeAll()
        deleteDialogEvent.removeAll()
        removedItems.removeAll()
    }

    fun exitActionMode() {
        Logger.log(TAG, "exitActionMode")
        actionModeState.value = ActionModeState(false)
    }

    /**
     * Only ids 16 and 4096, the ones updateActionMenu adds, are handled. Any other id throws an
     * Error.
     */
    fun onActionMenuItemClick(id: Int) {
        when (id) {
            16 -> shareSelectedLandscape()
            4096 -> showDeleteConfirmation()
            else -> throw Error("Unexpected action")
        }
    }

    /**
     * Toggles the item, ignoring items that do not support action mode. While picks remain, the
     * current state is updated in place and reassigned. Once the last pick is removed, or the
     * updated state has no actions, action mode ends. The highlight change is dispatched in every
     * case that gets past the first check.
     */
    fun onActionModeSelectItem(index: Int, item: LandscapeViewItem) {
        if (!item.supportsActionMode) return
        item.isSelected = !item.isSelected

        if (item.isSelected) {
            pickedItems.add(item)
        } else {
            pickedItems.remove(item)
        }
        Logger.log(TAG, "onActionModeSelectItem: picked ${pickedItems.size}")
        val shouldUpdateMenu = pickedItems.isNotEmpty()

        if (shouldUpdateMenu) {
            val menuState = checkNotNull(actionModeState.value)
            updateActionMenu(menuState)
            actionModeState.value = menuState
        }

        itemChanges.dispatch(LandscapeListItem.createHighlighted(index, item))

        if (pickedItems.isEmpty()) {
            actionModeState.value = ActionModeState(false)
        } else if (!actionModeState.value.actions.hasActions()) {
            exitActionMode()
        }
    }

    /**
     * Starts the background delete, and calling it again before the previous task has finished
     * throws. doRun fills the task's private lists and doFinish hands them on, so doFinish throws
     * if doRun never set them.
     */
    fun onDeleteConfirmed() {
        Logger.log(TAG, "onDeleteConfirmed")
        actionModeActive.value = true
        if (deleteTask != null) {
            throw IllegalStateException("Check failed.")
        }
        val task = object : CoroutineTask(TimeUtils.getGlobalScope()) {
            private var removedItems: List<LandscapeViewItem>? = null
            private var survivorItems: List<LandscapeViewItem>? = null

            override fun doFinish(e: TaskEvent) {
                val survivors =
                    survivorItems ?: throw IllegalStateException("Required value was null.")
                val removed =
                    removedItems ?: throw IllegalStateException("Required value was null.")
                this@ActionModeController.applyItemDeletions(survivors, removed)
                deleteTask = null
            }

            override fun doRun() {
                Logger.log(TAG, "doRun: delete ${pickedItems.size} items")
                val removed = ArrayList<LandscapeViewItem>(pickedItems.size)
                val survivors = ArrayList<LandscapeViewItem>()
                this@ActionModeController.partitionPickedItems(removed, survivors)
                this.removedItems = removed
                this.survivorItems = survivors
            }
        }
        task.start()
        deleteTask = task
    }

    /**
     * Replaces any earlier picks with just this item and builds a fresh started state, so the menu
     * reflects a single pick.
     */
    fun onStartActionMode(position: Int, viewItem: LandscapeViewItem) {
        pickedItems.clear()
        viewItem.isSelected = true
        pickedItems.add(viewItem)
        Logger.log(TAG, "onStartActionMode: picked ${viewItem.landscapeId}")
        val state = ActionModeState(true)
        updateActionMenu(state)
        actionModeState.value = state
        itemChanges.dispatch(LandscapeListItem.createHighlighted(position, viewItem))
    }

    /**
     * Resets the active flag and the state but leaves pickedItems and their isSelected flags
     * unchanged.
     */
    fun cancelActionMode() {
        actionModeActive.value = false
        actionModeState.value = ActionModeState(false)
    }

    fun finishActionMode() {
        exitActionModeIfActive(1)
    }

    fun setCategoryViewItemMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        categoryViewItemMap = landscapeCategoryViewItemMap
    }

    companion object {
        private const val TAG = "ActionModeController"
    }
}
