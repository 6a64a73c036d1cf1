package stations

/**
 * One provider row of the weather settings screen: its id (0 current weather, 1 forecast, 5 the
 * selected location's own settings), title, summary (empty: the screen's built-in description)
 * and whether it shows.
 */
class PropertyItem(@JvmField val id: Int, @JvmField val title: String) {
    @JvmField
    var summary: CharSequence? = null

    @JvmField
    var visible = true
}
