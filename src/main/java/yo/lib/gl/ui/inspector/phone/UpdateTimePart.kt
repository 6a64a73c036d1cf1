/*
 * Shows when the weather was last updated. WeatherUtil formats the text from the inspector's
 * weather and from whether its moment is live. The text is recolored to the inspector's text color
 * and alpha on each update and on each scheme change.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import app.time.IdleTimer
import yo.lib.mp.model.weather.WeatherUtil

class UpdateTimePart : PhoneInspectorPart() {
    private val updateTimer = IdleTimer(1000)
    private val txt by lazy { inspector.createSimpleTextField("[updateTime]") }

    override fun doAttach() {
    }

    override fun doDetach() {
        updateTimer.stop()
    }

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
        updateTimer.stop()
        val momentModel = inspector.momentModel
        val s = WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.isLive())
        txt.setText(s)
        updateColor()
    }

}
