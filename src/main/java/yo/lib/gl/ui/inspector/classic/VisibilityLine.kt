/*
 * Shows the formatted visibility whenever weather is loaded and hides the field otherwise. The
 * lazily created text field is built only after attach has set the inspector. Color and alpha are
 * reapplied on each update and on every scheme change.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityLine : TabletInspectorLine() {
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
        val weather: MomentWeather = inspector.momentModel.weather
        // Only loaded weather is required here; formatVisibility receives the whole weather
        // object.
        val visible = weather.have
        txt.value.isVisible = visible
        if (visible) {
            val s = WeatherUtil.formatVisibility(weather)
            txt.value.setText(s)
        }
        updateColor()
    }

    private fun updateColor() {
        val color: Int = inspector.textColor
        txt.value.setColor(color)
        txt.value.alpha = inspector.textAlpha
    }
}
