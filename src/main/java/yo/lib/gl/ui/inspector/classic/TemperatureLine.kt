/*
 * Shows the current temperature in one text field. The field is created lazily on the first read
 * of view, which comes after attach has set the inspector whose temperature font style it uses.
 * update formats the moment's weather temperature and reapplies text color and alpha, and
 * onSchemeChange reapplies only the color and alpha.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureLine : TabletInspectorLine() {
    private val txt = lazy { TextFieldFactory.createDefault(inspector.temperatureFontStyle) }
    override fun doAttach() {}
    override fun doDetach() {}
    override val view: DisplayObject
        get() = txt.value

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val s = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)
        txt.value.setText(s)
        updateColor()
    }

    private fun updateColor() {
        val color: Int = inspector.textColor
        txt.value.setColor(color)
        txt.value.alpha = inspector.textAlpha
    }
}
