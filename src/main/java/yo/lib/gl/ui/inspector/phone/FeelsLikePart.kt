/*
 * Shows the feels-like value from the moment model's weather in one text field; update rewrites
 * the text and then reapplies color and alpha, which scheme changes also reapply.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikePart: PhoneInspectorPart() {
    private val txt by lazy { inspector.createSimpleTextField("[feelsLike]") }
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
        val weather = inspector.momentModel.weather
        txt.text = WeatherUtil.formatFeelsLike(weather)
        updateColor()
    }

    private fun updateColor() {
        txt.color = inspector.textColor
        txt.alpha = inspector.textAlpha
    }
}
