/*
 * Shows a localized "UV index" label followed by the index value. The text is hidden when no
 * weather is loaded or the index is not provided, and its colors follow the inspector scheme.
 */
package yo.lib.gl.ui.inspector.phone

import app.debug2.Localizer
import rs.lib.mp.pixi.DisplayObject
import app.landscape.core.TextField

class UvIndexPart : PhoneInspectorPart() {
    private val txt: TextField  by lazy { inspector.createSimpleTextField("[uvIndex]") }

    override val view: DisplayObject
        get() = txt

    override fun onSchemeChange() {
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.alpha = inspector.textAlpha
    }

    override fun update() {
        val moment = inspector.momentModel.weather

        // When hidden, the old text is kept and only visibility changes, so the next visible
        // update always rewrites it.
        val visible = moment.have && moment.ultraVioletIndex.isProvided
        txt.isVisible = visible
        if (visible) {
            val idx = moment.ultraVioletIndex.value
            val s = "${Localizer.translate("UV index")} $idx"

            txt.setText(s)
        }
        updateColor()
    }

    override fun doAttach() {
    }

    override fun doDetach() {
    }
}
