package common

/**
 * Asks the view to show a dialog, or to hide it when not visible: its message, the options to
 * choose from with the one selected, and what the primary button does.
 */
open class DialogRequest(@JvmField var visible: Boolean) {
    @JvmField
    var message: String? = null

    @JvmField
    var options: Array<Titled>? = null

    @JvmField
    var selectedIndex = -1

    @JvmField
    var onPrimary: (() -> Unit)? = null
}
