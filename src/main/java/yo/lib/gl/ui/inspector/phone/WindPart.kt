/*
 * Fills a WindView from the inspector's weather wind. Depending on the data it hides every field,
 * shows a localized "Calm" state, or shows the speed with optional gusts and units plus either a
 * direction arrow or a "Variable" state. Update decides each field's text and visibility, applies
 * colors, then calls invalidate on the view. Scheme changes only recolor.
 */
package yo.lib.gl.ui.inspector.phone

import app.core.CrashReporter
import app.core.TimeUtils
import kotlin.math.abs
import app.debug2.Localizer
import rs.lib.mp.pixi.DisplayObject
import units.UnitManager
import units.UnitLabels
import app.check.Assertions
import yo.lib.mp.model.weather.WeatherUtil
import java.lang.Float as JavaFloat

class WindPart : PhoneInspectorPart() {
    val windView: WindView by lazy { WindView(inspector) }

    override val view: DisplayObject
        get() = windView

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val moment = inspector.momentModel.weather
        val wind = moment.wind
        val windSpeed = wind.speed.value
        var isArrowVisible = true
        // An error on the wind or absent weather hides every text and the arrow.
        if (wind.error != null || !moment.have) {
            windView.speedTxt.isVisible = false
            windView.stateTxt.isVisible = false
            windView.unitsTxt.isVisible = false
            isArrowVisible = false
        } else {
            windView.stateTxt.isVisible = true
            // Calm shows only the state text; the speed, units and arrow are hidden.
            if (wind.speed.calm) {
                windView.speedTxt.isVisible = false
                windView.unitsTxt.isVisible = false
                windView.stateTxt.setText(Localizer.translate("Calm"))
                isArrowVisible = false
            } else {
                var sSpeed: String
                // A NaN speed leaves the speed string empty and reports the wind state on a
                // background thread instead of failing here.
                if (!JavaFloat.isNaN(windSpeed)) {
                    sSpeed = UnitManager.format("wind_speed", Math.abs(windSpeed), false)
                } else {
                    sSpeed = ""
                    // a NaN speed is unexpected here, report it with the wind state
                    TimeUtils.getBackgroundThread().post {
                        CrashReporter.setStringKey("wind", wind.toString())
                        CrashReporter.recordException(IllegalStateException("windSpeed is NaN"))
                    }
                }
                val windGusts = wind.gustsSpeed.value
                // Gusts are appended as a range only when they differ from the speed by more than
                // 0.01 and also format differently. For example, a speed formatted as 5 and gusts
                // formatted as 8 give "5-8".
                if (!JavaFloat.isNaN(windGusts) && abs(abs(windSpeed) - abs(windGusts)) > 0.01) {
                    val sGustsSpeed = UnitManager.format("wind_speed", Math.abs(windGusts), false)
                    if (!Assertions.equal(sGustsSpeed, sSpeed)) {
                        sSpeed += "-" + sGustsSpeed
                    }
                }
                val speedUnits = UnitManager.getUnitSystem().getUnit("wind_speed")
                val windDirection = wind.direction
                if (!windDirection.variable) {
                    val direction = windDirection.value
                    // The direction is in degrees and is converted to radians for the arrow, so 90
                    // gives about 1.571.
                    windView.arrow.setDirection((direction * Math.PI / 180).toFloat())
                    windView.unitsTxt.setText(UnitLabels.getLabel(speedUnits!!))
                    windView.unitsTxt.isVisible = true
                    windView.stateTxt.setText(WeatherUtil.formatWindDirection(direction, true, false))
                    windView.speedTxt.setText(sSpeed)
                    windView.speedTxt.isVisible = true
                } else {
                    // A variable direction hides the arrow and the speed field and moves the speed
                    // into the units text, for example "5-8" followed by the unit label.
                    windView.speedTxt.isVisible = false
                    //fill space instead of the speed text
                    windView.unitsTxt.setText("$sSpeed ${UnitLabels.getLabel(speedUnits!!)}")
                    windView.unitsTxt.isVisible = true
                    windView.stateTxt.setText(Localizer.translate("Variable"))
                    isArrowVisible = false
                }
            }
        }
        // Arrow visibility is applied once here, after every branch has decided it.
        windView.arrow.isVisible = isArrowVisible
        updateColor()
        windView.invalidate()
    }

    private fun updateColor() {
        val textColor = inspector.textColor
        val alpha = inspector.textAlpha
        // The arrow image is always tinted white; only its alpha follows the scheme.
        windView.arrow.image.setColor(0xffffff)
        windView.arrow.image.alpha = alpha
        windView.speedTxt.setColor(textColor)
        windView.speedTxt.alpha = alpha
        windView.stateTxt.setColor(textColor)
        windView.stateTxt.alpha = alpha
        windView.unitsTxt.setColor(textColor)
        windView.unitsTxt.alpha = alpha
    }

    override fun doAttach() {
    }

    override fun doDetach() {
    }

}
