/*
 * Renders the formatted dew point of the current moment's weather in a lazily created text field,
 * and reads the inspector's text color and alpha again after each update and on scheme changes.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Dew point.
 */
class DewPointPart: PhoneInspectorPart() {
    private val txt by lazy { inspector.createSimpleTextField("[humidity]") }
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
        txt.text = WeatherUtil.formatDewPoint(weather)
        updateColor()
    }

    private fun updateColor() {
        txt.color = inspector.textColor
        txt.alpha = inspector.textAlpha
    }
}
