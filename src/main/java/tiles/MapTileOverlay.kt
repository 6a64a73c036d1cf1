package tiles

/**
 * A tile overlay added to the map.
 */
interface MapTileOverlay {
    fun clearTileCache()

    fun isVisible(): Boolean

    fun remove()

    fun setVisible(visible: Boolean)
}
