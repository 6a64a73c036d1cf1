package app.landscape.organizer

/**
 * Listens to the organizer's current-landscape section: a tap on its card, or one of its actions
 * (the ActionStateItem ids: 1 properties, 2 surprises, 16 share, 256 comments ...).
 */
interface LandscapeActionListener {
    fun onCardClick()

    fun onAction(actionId: Int)
}
