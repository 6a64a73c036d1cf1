/*
 * Shows the localized "Pressure" label with its value, and a trend arrow beside it in a row
 * layout. update reads the inspector's moment weather. With no pressure error and weather present,
 * it appends the formatted value and, when the trend is a number, turns and shows the arrow.
 * Otherwise it shows "?" and hides the arrow. The chosen arrow color and alpha are stored in
 * fields so that updateColor can apply them again on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone

import app.core.Logger
import kotlin.math.PI
import kotlin.math.abs
import app.layout2.RowLayout
import app.debug2.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import yo.lib.gl.ui.ArrowControl
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.part.Pressure

class PressurePart : PhoneInspectorPart() {
    private val txt by lazy {
        inspector.createSimpleTextField("[pressure]")
    }

    private val container: LayoutContainer by lazy {
        val layout = RowLayout()
        layout.setCrossAlignment(2)
        val result = LayoutContainer(layout)
        result.name = "pressure"
        result.addChild(txt)
        result.addChild(arrow)
        result
    }

    override val view: DisplayObject
        get() = container

    /**
     * Built on first use from the stage's UI atlas, so the inspector must already be attached; the
     * pivot offset scales with screen density.
     */
    private val arrow: ArrowControl by lazy {
        val stage = inspector.requireStage() as CoreStage
        val uiManager = stage.uiManager
        val density = uiManager.getDensity()
        val image = stage.uiAtlas.requireImage("arrow1")
        image.setSourceMode(2)
        val result = ArrowControl(image)
        result.setPivotX(density * -2.5f)
        result.setPivotY(density * -2.5f)
        result
    }

    /**
     * Set by update and read by updateColor, so a scheme change keeps the arrow look chosen by the
     * last update.
     */
    private var arrowColor = 0xffffff
    private var arrowAlpha = 1f

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
        arrow.image.setColor(arrowColor)
        // Arrow alpha is multiplied by the text alpha; for example, an arrow alpha of 0.7 with a
        // text alpha of 0.5 draws at 0.35.
        arrow.image.setAlpha(arrowAlpha * inspector.textAlpha)
    }

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val weather: MomentWeather = inspector.momentModel.weather
        val pressure: Pressure = weather.pressure
        var pressureText = Localizer.translate("Pressure") + " "
        var isArrowShown = false
        arrowColor = inspector.textColor
        arrowAlpha = inspector.textAlpha
        if (pressure.error == null && weather.have) {
            pressureText += WeatherUtil.formatPressureValue(weather)
            // With valid data the arrow starts at full alpha in the text color.
            arrowAlpha = 1f;
            val trend = pressure.trend

            if (!trend.isNaN()) {
                // A trend magnitude above 2/3 switches to the fixed color at 0.7 alpha; for
                // example, a trend of -1.0 qualifies, while 0.5 does not.
                if (abs(trend) > 2f / 3) {
                    arrowColor = 0xfc5052
                    arrowAlpha = .7f;
                }
                // Degrees are converted to radians; a trend of 1.0 gives -160 degrees, about -2.79
                // radians.
                arrow.setDirection((findArrowAngle(trend) * PI / 180).toFloat())
                isArrowShown = true
            }
        } else {
            pressureText += "?"
        }
        txt.setText(pressureText)
        arrow.setVisible(isArrowShown)
        updateColor()
        container.invalidate()
    }

    override fun doAttach() {

    }

    override fun doDetach() {

    }

    companion object {
        /**
         * Maps a trend to degrees starting from -90. A magnitude above 2/3 adds 70 and a magnitude
         * above 7/30 adds 25, with the sign opposite to the trend's sign. For example, 0.1 gives
         * -90, 0.5 gives -115, -0.5 gives -65 and -1.0 gives -20. NaN is logged and returned
         * unchanged.
         */
        fun findArrowAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Logger.severe("PressureArrow, trend is Float.NaN, trend=" + trend);
                return trend;
            }

            var angle = 0f;
            val positiveAngle = abs(trend);
            if (positiveAngle > 2f / 3) {
                angle += if (trend > 0) -70 else 70;
            } else {
                if (positiveAngle > 7f / 30) {
                    angle += if (trend > 0) -25 else 25;
                }
            }
            angle -= 90;
            return angle;
        }
    }
}
