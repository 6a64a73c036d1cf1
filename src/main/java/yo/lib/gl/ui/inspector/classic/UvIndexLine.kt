/*
 * Shows the UV index only when weather is loaded and the index is provided; otherwise the field is
 * hidden. The lazily created field uses the inspector's regular font style and is built only after
 * attach. Color and alpha are reapplied on each update and on scheme change.
 */
package yo.lib.gl.ui.inspector.classic

import app.debug2.Localizer
import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.MomentWeather

class UvIndexLine : TabletInspectorLine() {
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
        val visible = weather.have && weather.ultraVioletIndex.isProvided
        // Visibility is set before the text, so a hidden field keeps its previous text untouched.
        txt.value.isVisible = visible
        if (visible) {
            val value = weather.ultraVioletIndex.value
            // For a value of 5, the text is the translated "UV index" followed by " 5".
            var s = Localizer.translate("UV index") + " " + value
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
