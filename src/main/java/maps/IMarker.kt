package maps

/**
 * A marker placed on the map.
 */
interface IMarker {
    val id: String

    fun isVisible(): Boolean

    fun setVisible(visible: Boolean)

    fun showBubble()
}
