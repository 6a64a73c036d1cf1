package yo.lib.gl.ui.forecastPanel

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.SkinnableContainer

/**
 * The strip between two day tiles of the forecast panel; the theme gives it a default and a
 * selected skin.
 */
class DayTileSeparator : SkinnableContainer() {
    private var selectedSkin: DisplayObject? = null

    fun setSelectedSkin(dob: DisplayObject) {
        if (selectedSkin === dob) return
        selectedSkin = dob
        invalidateSkin()
    }
}
