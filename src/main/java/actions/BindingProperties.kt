package actions

import app.debug2.Localizer
import app.organizer.PropertyState
import common.DialogRequest
import common.Titled
import rs.lib.mp.event.Signal

/**
 * The card's "Where to show the landscape?" property of a geo-location: binding 0 shows the
 * landscape for this location only, 1 for all locations (the global landscape). The choice made
 * in its dialog becomes bindingPropItem on OK; hasChanges tells whether it differs from the
 * binding the card was opened with (bindingType).
 */
class BindingProperties {
    val onStateChange = Signal<PropertyState>()
    val onDialogChange = Signal<DialogRequest>()

    var isGeoLocation = false
    var locationName: String? = null
    var bindingType = 0
    var bindingPropItem = 0
        private set
    private var selectedIndex = 0

    val hasChanges: Boolean get() = bindingPropItem != bindingType

    private val options: Array<Titled>
        get() = arrayOf(
            Titled(0, locationName ?: ""),
            Titled(1, Localizer.translate("All locations"))
        )

    fun load() {
        bindingPropItem = bindingType
        publishState()
    }

    fun openDialog() {
        selectedIndex = bindingPropItem
        publishDialog(true)
    }

    /** Only moves the selection of the open dialog; OK applies it. */
    fun onItemSelected(index: Int) {
        selectedIndex = index
        publishDialog(true)
    }

    fun onOk() {
        bindingPropItem = selectedIndex
        publishDialog(false)
        publishState()
    }

    fun onCancel() {
        selectedIndex = bindingPropItem
    }

    fun reset() {
        bindingPropItem = bindingType
        selectedIndex = bindingType
    }

    private fun publishState() {
        onStateChange.dispatch(PropertyState(isGeoLocation, options[bindingPropItem].title))
    }

    private fun publishDialog(visible: Boolean) {
        val request = DialogRequest(visible)
        request.options = options
        request.selectedIndex = selectedIndex
        request.showOkButton = true
        onDialogChange.dispatch(request)
    }
}
