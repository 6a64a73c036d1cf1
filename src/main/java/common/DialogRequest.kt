package common

/**
 * Asks the view to show a dialog, or to hide it when not visible: its message, the options to
 * choose from with the one selected, and what its buttons and its dismissal do.
 */
open class DialogRequest @JvmOverloads constructor(@JvmField var visible: Boolean = true) {
    @JvmField
    var message: String? = null

    @JvmField
    var options: Array<Titled>? = null

    @JvmField
    var selectedIndex = -1

    /** The dialog is open and waits for the user's choice. */
    @JvmField
    var pending = false

    /** The user confirmed the choice, not cancelled it. */
    @JvmField
    var confirmed = false

    /** Whether the dialog has an OK button that applies the selection (else a choice applies). */
    @JvmField
    var showOkButton = false

    @JvmField
    var onPrimary: (() -> Unit)? = null

    /** What the secondary (negative) button does. */
    @JvmField
    var onSecondary: (() -> Unit)? = null

    /** What dismissing the dialog does. */
    @JvmField
    var onTertiary: (() -> Unit)? = null
}
