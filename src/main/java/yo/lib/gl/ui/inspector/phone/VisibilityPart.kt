/*
 * Shows the weather's visibility as text formatted by WeatherUtil, rewritten on every update and
 * recolored with the inspector's text color and alpha on each update and scheme change.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import app.landscape.core.TextField
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityPart : PhoneInspectorPart() {
    private val txt: TextField  by lazy { inspector.createSimpleTextField("[visibility]") }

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
        // Unlike the UV and water parts, this text is never hidden.
        val s = WeatherUtil.formatVisibility(inspector.momentModel.weather)

        txt.setText(s)
        updateColor()
    }

    override fun doAttach() {
    }

    override fun doDetach() {
    }

}
