/*
 * Displays the weather description from the inspector's moment model in one text field, and
 * reapplies the inspector's text color and alpha after every update and scheme change.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionPart: PhoneInspectorPart() {
    private val txt by lazy { inspector.createSimpleTextField("[description]") }

    override fun doAttach() {
    }

    override fun doDetach() {
    }

    override val view: DisplayObject
        get() = txt

    override fun update() {
        val weather = inspector.momentModel.weather
        // The !! throws if formatDescription returns null.
        txt.text = WeatherUtil.formatDescription(weather)!!
        updateColor()
    }

    override fun onSchemeChange() {
        updateColor()
    }

    private fun updateColor() {
        txt.color = inspector.textColor
        txt.alpha = inspector.textAlpha
    }
}
