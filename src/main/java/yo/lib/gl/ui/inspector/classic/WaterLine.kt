/*
 * Shows the swimming water temperature, prefixed with the translated "Water", only when weather is
 * loaded and that temperature is provided. The lazily created field is built after attach and
 * hidden otherwise. Color and alpha are reapplied on each update and on scheme change.
 */
package yo.lib.gl.ui.inspector.classic

import app.debug2.Localizer
import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class WaterLine : TabletInspectorLine() {
    private val txt = lazy {
        TextFieldFactory.createDefault(inspector.fontStyle).apply {
            alignment = 0
        }
    }

    override fun doAttach() {}
    override fun doDetach() {}
    override val view: DisplayObject
        get() = txt.value

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val temperature = weather.water.swimmingTemperature
        val visible = weather.have && temperature.isProvided
        // The text changes only in the visible case, and visibility is set afterwards, so a hidden
        // field keeps its last text.
        if (visible) {
            // The swimming temperature is passed in explicitly, so this value is formatted rather
            // than the weather's main temperature.
            val s = Localizer.translate("Water") + " " + WeatherUtil.formatTemperature(weather, temperature, false, false)
            txt.value.setText(s)
        }
        txt.value.isVisible = visible
        updateColor()
    }

    private fun updateColor() {
        val color: Int = inspector.textColor
        txt.value.setColor(color)
        txt.value.alpha = inspector.textAlpha
    }
}
