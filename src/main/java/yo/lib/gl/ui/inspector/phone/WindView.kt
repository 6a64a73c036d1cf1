/*
 * Holds the wind display: a speed text in the wind font, state and units texts in the small font,
 * and an arrow from the UI atlas. doLayout positions them against the control's own width using
 * the stage UI scale. WindPart sets the texts and visibility, then calls invalidate.
 */
package yo.lib.gl.ui.inspector.phone

import kotlin.math.floor
import rs.lib.mp.gl.ui.UiControl
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import yo.lib.gl.ui.ArrowControl
import yo.lib.mp.gl.core.CoreStage

class WindView(inspector: PhoneInspector) : UiControl() {

    var speedTxt: TextField
    var stateTxt: TextField
    var unitsTxt: TextField
    var arrow: ArrowControl

    init {
        val p = inspector.windFontStyle
        val t = TextFieldFactory.createDefault(p)
        speedTxt = t
        addChild(t)

        val t2 = TextFieldFactory.createDefault(inspector.smallFontStyle)
        stateTxt = t2
        t2.alignment = 0
        addChild(t2)

        val t3 = TextFieldFactory.createDefault(inspector.smallFontStyle)
        unitsTxt = t3
        t3.alignment = 0
        addChild(t3)

        val bitmap = CoreStage.instance.uiAtlas.requireImage("arrow1")
        bitmap.setSourceMode(2)
        arrow = ArrowControl(bitmap)
        // The initial direction is PI/6, or 30 degrees; WindPart overwrites it whenever a
        // direction is shown.
        arrow.setDirection(Math.PI.toFloat() / 6)
        addChild(arrow)
    }

    override fun doLayout() {
        // right-aligned row: speed, arrow and state; units go below the state text
        val uiScale = requireStage().uiManager.scale
        var columnWidth = 0f

        val speedTxtWidth = if (speedTxt.isVisible) speedTxt.width else 0f

        var stateTxtWidth = 0f

        if (stateTxt.isVisible) {
            // The state width is at least 24 scaled units, plus a 3-unit gap and the arrow width
            // when the arrow shows.
            stateTxtWidth = Math.max(stateTxt.width, (24 * uiScale))
            if (arrow.isVisible) {
                stateTxtWidth += 3 * uiScale + arrow.width
            }
        }

        val unitsTxtWidth = if (unitsTxt.isVisible) unitsTxt.width else 0f

        // At scale 1, a speed of 20 and a state of 30 with an arrow of 10 give a state width of
        // 43. With units of 15 the column is 20+3+43 = 66, so x starts at width minus 66.
        columnWidth += speedTxtWidth + 3 * uiScale + Math.max(stateTxtWidth, unitsTxtWidth)
        var x = width - columnWidth


        val speedTxt = speedTxt
        if (speedTxt.isVisible) {
            speedTxt.x = floor(x)
            speedTxt.y = floor(1 * uiScale)
            x += speedTxt.width + 2 * uiScale
        }
        if (arrow.isVisible) {
            x += 1 * uiScale
            arrow.x = floor(x)
            x += arrow.width + 1 * uiScale + 1 * uiScale
            arrow.y = floor(1 * uiScale)
        }

        val stateTxt = stateTxt
        var y = 1 * uiScale
        if (stateTxt.isVisible) {
            stateTxt.x = floor(x)
            stateTxt.y = floor(1 * uiScale)
            // y becomes the line below the state text, where the units text goes.
            y = stateTxt.height + 1 * uiScale
        }

        // units text starts right after the speed text
        if (speedTxt.isVisible) {
            x = speedTxt.x + speedTxt.width + 3 * uiScale
        }

        val unitsTxt = unitsTxt
        if (unitsTxt.isVisible) {
            unitsTxt.x = floor(x)
            unitsTxt.y = floor(y)
            y += unitsTxt.height
        }

        // The height is fixed at 24 scaled units, whatever the units text adds to y.
        height = 24 * uiScale
    }
}
