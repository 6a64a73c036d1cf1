/*
 * Shows the formatted humidity of the inspector's current weather in one text field. update
 * rewrites the text only when data exists, then sets visibility and reapplies the color.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class HumidityLine : TabletInspectorLine() {
    private val txt by lazy {
        val tf = TextFieldFactory.createDefault(inspector.fontStyle)
        tf.alignment = 0
        tf
    }

    override fun doAttach() {
    }

    override fun doDetach() {
    }

    override val view: DisplayObject
        get() = txt

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        val have = weather.have
        // Without data the previous text stays in the field but is hidden, so no stale value
        // shows.
        if (have) {
            txt.text = WeatherUtil.formatHumidity(weather)
        }
        txt.setVisible(have)
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
    }
}
