/*
 * Shows the current temperature from the moment weather in the inspector's temperature font.
 * update sets the formatted text and then applies the text color and alpha, which a scheme change
 * also applies again.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import app.landscape.core.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperaturePart : PhoneInspectorPart() {
    /**
     * Created on first access, which requires the inspector to be set by attach.
     */
    val txt by lazy {
        TextFieldFactory.createDefault(inspector.temperatureFontStyle)
    }

    override val view: DisplayObject
        get() = txt

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
    }

    override fun onSchemeChange() {
        updateColor()
    }

    override fun doAttach() {

    }

    override fun doDetach() {

    }

    override fun update() {
        val weatherModel = inspector.momentModel.weather
        val weatherTemp = WeatherUtil.formatTemperature(weatherModel, false, false)
        txt.setText(weatherTemp)
        updateColor()
    }
}
