/*
 * Shows the formatted feels-like value of the inspector's current weather in one text field,
 * hidden while the weather has no data. Scheme changes reapply only the text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikeLine : TabletInspectorLine() {
    /**
     * Built on first use, so inspector must be set before view or update is first read.
     */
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

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
    }

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val have = weather.have
        txt.setVisible(have)
        if (have) {
            txt.text = WeatherUtil.formatFeelsLike(weather)
        }
        updateColor()
    }
}
