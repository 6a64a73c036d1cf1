/*
 * Tracks which of two landscape categories is selected and publishes it through two observables:
 * stateChangedEvent carries a LandscapeCategoryState for the view, and categoriesChangedEvent
 * carries a DialogRequest describing a selection dialog. initialize opens the dialog, offering
 * searchText and a translated label. select and confirm mutate that request in place and reassign
 * it so observers are notified, and pendingCallback runs once when the dialog closes. dispose
 * clears both observables.
 */
package app.landscape4

import app.debug2.Localizer
import app.organizer.LandscapeCategoryState
import common.DialogRequest
import common.Titled
import rs.lib.mp.event.ObservableValue

class LandscapeCategoryController {
    /**
     * Index 0 names the searchText category; any other value names the second one.
     */
    private var selectedIndex: Int = 0
    var selectionEnabled: Boolean = false
    var selectionChanged: Boolean = false
    var selectionMade: Boolean = false
    private var pendingCallback: (() -> Unit)? = null
    var searchText: String = ""

    val stateChangedEvent = ObservableValue(LandscapeCategoryState())
    val categoriesChangedEvent = ObservableValue(DialogRequest(false))

    fun getSelectedIndex(): Int = selectedIndex

    fun setSelectedIndex(value: Int) {
        selectedIndex = value
        // Every index change republishes the view state.
        publishState()
    }

    fun initialize() {
        val request = DialogRequest()
        request.pending = true
        request.confirmed = false
        request.selectedIndex = selectedIndex
        request.options = createCategories()
        categoriesChangedEvent.value = request
    }

    fun refresh() {
        publishState()
    }

    fun select(index: Int) {
        val rt = categoriesChangedEvent.value ?: throw IllegalStateException("Required value was null.")
        // Compared against the index stored in the request, not against selectedIndex.
        selectionChanged = rt.selectedIndex != index
        setSelectedIndex(index)
        selectionMade = true

        // Example: with an unconfirmed request at index 0, select(1) marks the change, closes the
        // dialog, leaves the request at 0 and runs the callback; with a confirmed request the
        // request index becomes 1 and the dialog stays pending.
        val isCancel = !rt.confirmed
        if (isCancel) {
            rt.pending = false
        }
        if (!isCancel && selectionChanged) {
            rt.selectedIndex = index
        }
        categoriesChangedEvent.value = rt

        if (isCancel) {
            pendingCallback?.invoke()
            pendingCallback = null
        }
    }

    fun confirm() {
        val rt = categoriesChangedEvent.value ?: throw IllegalStateException("Required value was null.")
        // Taking the index from the request lets confirm apply whatever select stored there.
        val index = rt.selectedIndex
        rt.pending = false
        categoriesChangedEvent.value = rt
        // Computed before setSelectedIndex overwrites selectedIndex.
        selectionChanged = selectedIndex != index
        setSelectedIndex(index)
        pendingCallback?.invoke()
        pendingCallback = null
    }

    fun dispose() {
        stateChangedEvent.clear()
        categoriesChangedEvent.clear()
        pendingCallback = null
    }

    fun commitState() {
        publishState()
        pendingCallback = null
    }

    private fun createCategories(): Array<Titled> {
        // Ids are array positions: 0 for searchText and 1 for the translated label; the list is
        // rebuilt on each call, so it uses the current text.
        val all: Array<Titled> = arrayOf(
            searchText,
            Localizer.translate("Everywhere I go")
        ).mapIndexed { id, t -> Titled(id, t) }.toTypedArray()

        return all
    }

    private fun createState(): LandscapeCategoryState {
        val state = LandscapeCategoryState()
        state.selectionEnabled = selectionEnabled
        if (selectionEnabled) {
            state.selectedCategoryName = getSelectedCategoryName()
        }
        return state
    }

    private fun getSelectedCategoryName(): String {
        val categories = createCategories()
        // Any index other than 0, such as 5 or -1, falls to categories[1].
        return (if (selectedIndex == 0) categories[0] else categories[1]).title
    }

    private fun publishState() {
        val state = createState()
        // Set whether or not selection is enabled, so every published state carries a name.
        state.selectedCategoryName = getSelectedCategoryName()
        stateChangedEvent.value = state
    }
}
