/*
 * Shows a localized "Water" label with the swimming water temperature. It is visible only when
 * weather is loaded and that temperature is provided, and its colors follow the inspector scheme.
 */
package yo.lib.gl.ui.inspector.phone

import app.debug2.Localizer
import rs.lib.mp.pixi.DisplayObject
import app.landscape.core.TextField
import yo.lib.mp.model.weather.WeatherUtil

class WaterPart : PhoneInspectorPart() {
    private val txt: TextField  by lazy { inspector.createSimpleTextField("[water]") }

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
        val temperature = moment.water.swimmingTemperature

        // The text is set only when the temperature is provided; otherwise the previous text stays
        // but the field is hidden.
        val temperatureProvided = moment.have && temperature.isProvided
        if (temperatureProvided) {
            val s = "${Localizer.translate("Water")} ${WeatherUtil.formatTemperature(moment, temperature, false, false)}"
            txt.setText(s)
        }
        txt.isVisible = temperatureProvided
        updateColor()
    }

    override fun doAttach() {
    }

    override fun doDetach() {
    }
}
