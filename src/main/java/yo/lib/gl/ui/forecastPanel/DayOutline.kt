/*
 * Draws a line along the bottom edge of the forecast panel, 2 × UI scale pixels thick (truncated),
 * created once the outline is added to a stage. update must run only after that and whenever the
 * panel's size changes.
 */
package yo.lib.gl.ui.forecastPanel

import rs.lib.mp.pixi.ColoredRect
import rs.lib.mp.pixi.DisplayObjectContainer

class DayOutline (private val panel: ForecastPanel) : DisplayObjectContainer() {

    private lateinit var bottomLine: ColoredRect
    var size: Int = 0

    override fun doAdded() {
        super.doAdded()
        val stage = stage!!
        size = (2 * stage.uiManager.scale).toInt()
        bottomLine = ColoredRect()
        bottomLine.height = size.toFloat()
        addChild(bottomLine)
    }

    fun update() {
        bottomLine.x = 0f
        bottomLine.width = panel.width.toFloat()
        bottomLine.y = (panel.height - size).toFloat()
    }
}
