/*
 * Shows the day's sunset time next to an icon in a Label. update reads the sunset from the moment
 * model's day. The value 0 means there is no sunset and shows the translated "Absent" in lower
 * case. Any other value is converted from GMT to the moment's time zone and formatted with the
 * current time format. Text color and alpha are applied again after each update and on a scheme
 * change.
 */
package yo.lib.gl.ui.inspector.phone

import app.core.TimeUtils
import app.layout2.RowLayout
import app.debug2.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.Label
import app.time.CurrentTimeFormat
import yo.lib.mp.gl.core.CoreStage

class SunsetPart : PhoneInspectorPart() {
    /**
     * Built lazily, so the inspector must be attached first; the gap scales with density.
     */
    private val label by lazy {
        val stage = inspector.requireStage() as CoreStage
        val uiManager = stage.uiManager
        val result = Label(
            CoreStage.instance.uiAtlas.requireImage("sunset"),
            inspector.createSimpleTextField("[sunset]")
        )
        result.setGap(4 * uiManager.getDensity())
        val layout = result.getLayout() as RowLayout
        layout.setCrossAlignment(2)
        result
    }

    private fun updateColor() {
        label.setColorLight(inspector.textColor)
        label.setAlpha(inspector.textAlpha)
    }

    override val view: DisplayObject
        get() = label

    override fun onSchemeChange() {
        updateColor()
    }

    override fun doAttach() {

    }

    override fun doDetach() {

    }

    override fun update() {
        val momentModel = inspector.momentModel
        val day = momentModel.day
        val sunRiseSetInfo = day.getSunRiseSetTime()
        val sunset = sunRiseSetInfo.sunset

        val sunsetText: String? =
            if (sunset != 0L) {
                val timeFormat = CurrentTimeFormat.getCurrentFormat()
                // Converting to the moment's time zone makes the text show the location's clock
                // time.
                timeFormat.formatTime(TimeUtils.gmtToLocal(sunset, momentModel.moment.getTimeZone()), false, true)
            } else {
                Localizer.translate("Absent").lowercase()
            }
        // A null formatter result becomes empty text.
        label.getTxt().setText(sunsetText ?: "")
        updateColor()
    }
}
