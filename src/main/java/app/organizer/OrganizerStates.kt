package app.organizer

import common.Options2

/**
 * Whether the landscape discovery hint is shown.
 */
class DiscoveryState(var isVisible: Boolean)

/**
 * Offer to unlock a premium landscape picked in picker mode.
 */
class UnlockOfferOptions(visible: Boolean, val landscapeId: String) : Options2(visible)

/**
 * Id of the landscape item picked in the organizer; null when nothing is picked.
 */
class LandscapeIdHolder {
    var landscapeId: String? = null
}

/**
 * The current landscape shown in the organizer's header, with its actions.
 */
class CurrentLandscapeState {
    var item: LandscapeViewItem? = null
    var actions: ActionModeState = ActionModeState(false)
}

/**
 * The landscape made by the landscape creator: its id and title.
 */
class CreateLandscapeResult(val landscapeId: String?, val title: String?)

/**
 * State of the create-landscape row: whether it shows its camera and gallery buttons, and whether
 * the list scrolls to it.
 */
class ButtonsState {
    var showButtons = false
    var scrollToSection = false
}

/**
 * The landscape category picker's state: whether a category can be picked, and the picked one's
 * name.
 */
class LandscapeCategoryState {
    var selectionEnabled = false
    var selectedCategoryName: String? = null
}
