/*
 * Shows the formatted day length from the inspector's moment model as one text line, recolored
 * with the inspector's text color and alpha on each update and scheme change.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModelUtil

class DayLengthLine : TabletInspectorLine() {

    private val txt by lazy {
        // Created on first use because inspector is available only after attach.
        val result = TextFieldFactory.createDefault(inspector.fontStyle)
        result.alignment = 0
        result
    }


    override fun doAttach() {
    }

    override val view: DisplayObject
        get() = txt

    override fun doDetach() {
    }

    override fun onSchemeChange() {
        updateColor()
    }

    /**
     * Never hides its text, so this line always takes a row in the inspector's layout.
     */
    override fun update() {
        val helpControl = inspector.momentModel
        var dayLengthString = MomentModelUtil.formatDayLength(helpControl)
        txt.setText(dayLengthString)
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
    }
}
