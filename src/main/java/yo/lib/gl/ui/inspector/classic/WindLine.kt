/*
 * Shows wind as a row made of a main text, a direction arrow and a direction text. doAttach builds
 * the row only once. update runs a chain of cases inside the singleRow block. Missing weather or a
 * hidden error hides the whole row, and a shown error displays formatted error text. Calm wind
 * shows "Calm". Variable direction puts header, speed and the word "variable" into one field. In
 * the remaining case the main text holds the speed, stateTxt holds the direction and the arrow is
 * rotated.
 */
package yo.lib.gl.ui.inspector.classic

import app.debug2.Localizer
import weather.WeatherUi
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import app.layout2.RowLayout
import units.UnitManager
import units.UnitLabels
import yo.lib.gl.ui.ArrowControl
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.part.Wind
import kotlin.math.PI
import kotlin.math.abs

class WindLine : TabletInspectorLine() {
    private var isCreated = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowControl
    private lateinit var stateTxt: TextField
    override fun doAttach() {
        if (isCreated) return
        isCreated = true
        val uiManager = Stage.getCurrent().uiManager
        val scale = uiManager.scale
        val layout = RowLayout()
        layout.setSpacing(scale * 7.5f)
        layout.setCrossAlignment(2)
        container = LayoutContainer(layout)
        txt = TextFieldFactory.createDefault(inspector.fontStyle).apply {
            alignment = 0
        }
        container.addChild(txt)
        val atlas = CoreStage.getInstance().uiAtlas
        val t = atlas.requireImage("arrow1")
        t.setSourceMode(2)
        arrow = ArrowControl(t)
        // Starts the arrow at PI/6 radians, which is 30 degrees, until an update sets the real
        // direction.
        arrow.setDirection((PI / 6).toFloat())
        container.addChild(arrow)
        stateTxt = TextFieldFactory.createDefault(inspector.fontStyle).apply {
            alignment = 0
        }
        container.addChild(stateTxt)
    }

    override fun doDetach() {}
    override val view: DisplayObject
        get() = container

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val weatherUi: WeatherUi = CoreStage.getInstance().weatherUi
        val header = Localizer.translate("Wind")
        var arrowVisible = false
        var errorCode: String? = null
        var s = ""
        var weather: MomentWeather = inspector.momentModel.weather
        var wind: Wind = weather.wind
        var windSpeed: Float = wind.speed.value
        var have: Boolean = weather.have
        var windSpeedS: String? = null
        // Each case leaves with return@singleRow and lands on the shared tail that sets the text,
        // relayouts the row, sets arrow visibility and recolors; a plain return leaves update
        // entirely.
        run singleRow@{
            if (have) {
                errorCode = wind.error
                if (errorCode == null) {
                    // The arrow can show only when there is no error, and the calm and variable
                    // cases below clear it again.
                    arrowVisible = have
                } else {
                    if (weatherUi.isHiddenError(errorCode!!)) {
                        // A hidden error is handled like missing weather: the whole row is hidden.
                        have = false
                    } else {
                        s = weatherUi.formatError(header, errorCode!!)
                    }
                }
            }

            container.isVisible = have
            // This return skips setText, invalidate, arrow visibility and updateColor, so a hidden
            // row keeps its old contents.
            if (!have) return
            // The direction text starts hidden, and only the final fixed-direction case shows it
            // again.
            stateTxt.isVisible = false
            if (errorCode != null) return@singleRow
            if (wind.speed.calm) {
                s = header + ":  " + Localizer.translate("Calm")
                arrowVisible = false
                return@singleRow
            }
            windSpeedS = UnitManager.format("wind_speed", abs(windSpeed), false)
            val gustsValue: Float = wind.gustsSpeed.value
            // Gusts are appended only when present and when their magnitude differs from the speed
            // by more than 0.01. For example, speed 5 and gusts 8 give "5-8" in formatted units,
            // while gusts of 5.005 add nothing.
            if (!java.lang.Float.isNaN(gustsValue) && abs(
                    abs(windSpeed) -
                            abs(gustsValue)
                ) > 0.01
            ) {
                windSpeedS += "-" + UnitManager.format("wind_speed", abs(gustsValue), false)
            }
            // Throws when the unit system has no wind_speed unit.
            val windUnits: String = UnitManager.getUnitSystem().getUnit("wind_speed")
                ?: throw IllegalStateException("Required value was null.")
            val speedWithHeader = "$header  $windSpeedS ${UnitLabels.getLabel(windUnits)}"
            // Variable direction shows the header with the speed on one field, so the direction
            // field stays hidden.
            if (wind.direction.variable) {
                s = speedWithHeader + " " + Localizer.translate("Variable").lowercase()
                arrowVisible = false
                return@singleRow
            }
            stateTxt.isVisible = true
            val windDirection: Float = wind.direction.value
            if (arrowVisible) {
                // The direction is in degrees and the arrow takes radians, for example 90 becomes
                // PI/2.
                arrow.setDirection((windDirection * Math.PI / 180).toFloat())
            }
            // In this case the header is left out, because the direction text and the arrow fill
            // the rest of the row.
            s = "$windSpeedS ${UnitLabels.getLabel(windUnits)}"
            stateTxt.setText(WeatherUtil.formatWindDirection(windDirection, true, false))
        }

        txt.setText(s)

        container.invalidate()

        arrow.isVisible = arrowVisible
        updateColor()
    }

    private fun updateColor() {
        val color: Int = inspector.textColor
        val alpha: Float = inspector.textAlpha
        // the arrow image stays white, only its alpha follows the text
        arrow.image.setColor(16777215)
        arrow.image.alpha = alpha
        txt.setColor(color)
        txt.alpha = alpha
        stateTxt.setColor(color)
        stateTxt.alpha = alpha
    }
}
