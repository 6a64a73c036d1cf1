/*
 * Shows the formatted dew point as one text line that is hidden, and so skipped by the inspector's
 * layout, whenever the moment has no weather.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DewPointLine : TabletInspectorLine() {
    /**
     * Lazy because inspector supplies the font style only after attach.
     */
    val txt by lazy {
        val result = TextFieldFactory.createDefault(inspector.fontStyle)
        result.alignment = 0
        result
    }


    override fun doAttach() {
    }

    override val view: DisplayObject
        get() = txt

    override fun doDetach() {
    }

    override fun onSchemeChange() {
        updateColor()
    }

    /**
     * Visibility is set before the text; with no weather the previous value is kept but hidden,
     * not cleared.
     */
    override fun update() {
        val momentWeather = inspector.momentModel.weather
        val have = momentWeather.have
        txt.setVisible(have)
        if (have) {
            val dewPointString = WeatherUtil.formatDewPoint(momentWeather)
            txt.setText(dewPointString)
        }
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
    }
}
