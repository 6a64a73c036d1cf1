/*
 * Shows the inspector moment model's formatted day length in one text field, refreshing the text
 * on each update and reapplying the inspector's text color and alpha on updates and scheme
 * changes.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModelUtil

/**
 * Day length.
 */
class DayLengthPart : PhoneInspectorPart() {
    /**
     * Created on first access through view or update, so the inspector must be available by then.
     */
    private val txt by lazy { inspector.createSimpleTextField("[dayLength]") }
    override val view: DisplayObject
        get() = txt

    override fun doAttach() {
    }

    override fun doDetach() {
    }

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val value = MomentModelUtil.formatDayLength(inspector.momentModel)
        txt.text = value
        updateColor()
    }

    private fun updateColor() {
        txt.color = inspector.textColor
        txt.alpha = inspector.textAlpha
    }
}
