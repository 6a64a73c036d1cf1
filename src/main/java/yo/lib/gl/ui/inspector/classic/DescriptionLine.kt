/*
 * Shows the formatted weather description as one text line, hidden when the moment has no weather
 * so that the inspector's layout skips it.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionLine : TabletInspectorLine() {
    /**
     * Built on first use of view or update, from the inspector's font style.
     */
    private val txt by lazy {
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
     * Text is replaced only when weather exists; otherwise the old text stays but is hidden. A
     * null description while weather is present throws.
     */
    override fun update() {
        val momentWeather = inspector.momentModel.weather
        val have = momentWeather.have
        if (have) {
            val weatherString = WeatherUtil.formatDescription(momentWeather)
            if (weatherString == null) throw IllegalStateException("Required value was null.")

            txt.setText(weatherString)
        }
        txt.setVisible(have)
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
        txt.setAlpha(inspector.textAlpha)
    }


}
