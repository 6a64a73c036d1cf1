/*
 * Shows when the weather was last updated, formatted from the moment's weather and from whether
 * the moment is live. The text goes into a lazily created small-font field that is built only
 * after attach has set the inspector. An idle timer is reset on every update and again on detach.
 * onSchemeChange only reapplies the text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import app.time.IdleTimer
import yo.lib.mp.model.weather.WeatherUtil

class UpdateTimeLine : TabletInspectorLine() {
    private val txt = lazy {
        val scaleFactor = Stage.getCurrent().uiManager.scale

        TextFieldFactory.createDefault(inspector.smallFontStyle).apply {
            // A fixed width that scales with the UI, for example 550 at scale 2, keeps the field's
            // size independent of the text.
            width = 275f * scaleFactor
            alignment = 0
        }
    }
    /**
     * Built with 1000 and reset both in update and in doDetach.
     */
    private val updateTimer: IdleTimer = IdleTimer(1000)

    override fun doAttach() {
    }

    override fun doDetach() {
        updateTimer.reset()
    }

    override val view: DisplayObject
        get() = txt.value

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        updateTimer.reset()
        val momentModel = inspector.momentModel
        val s = WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.isLive())
        txt.value.setText(s)
        updateColor()
    }

    private fun updateColor() {
        val color: Int = inspector.textColor
        txt.value.setColor(color)
        txt.value.alpha = inspector.textAlpha
    }
}
