/*
 * Shows the pressure reading with a trend arrow in a row, or a formatted error, for the
 * inspector's current weather. doAttach builds the row once, guarded by isCreated, and update and
 * updateColor need it. update decides visibility, text and arrow angle. It stores the arrow's
 * color and alpha in fields that updateColor applies, so a scheme change keeps the trend tint.
 */
package yo.lib.gl.ui.inspector.classic

import app.core.Logger
import app.debug2.Localizer
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.layout2.RowLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import yo.lib.gl.ui.ArrowControl
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.weather.WeatherUtil

class PressureLine : TabletInspectorLine() {
    var isCreated = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowControl
    /**
     * Arrow tint and base alpha are set by update; updateColor multiplies the alpha by the
     * inspector's textAlpha.
     */
    private var arrowColor = 0xffffff
    private var arrowAlpha = 1f

    override fun doAttach() {
        if (isCreated) return
        isCreated = true
        val stage = Stage.getCurrent()
        val uiManager = stage.uiManager
        val scale = uiManager.scale

        val layout = RowLayout()
        layout.setSpacing(7.5f * scale)

        container = LayoutContainer(layout)

        txt = TextFieldFactory.createDefault(inspector.fontStyle)
        txt.alignment = 0
        txt.width = 200 * scale
        container.addChild(txt)

        val img = CoreStage.instance.uiAtlas.requireImage("arrow1")
        img.setSourceMode(2)
        arrow = ArrowControl(img)
        arrow.setDirection((Math.PI / 6).toFloat())
        container.addChild(arrow)
    }

    override fun doDetach() {
    }

    override val view: DisplayObject
        get() = container

    override fun update() {
        val weather = CoreStage.instance.weatherUi
        val momentModel = inspector.momentModel
        val pressureMb = momentModel.weather.pressure
        val text = Localizer.translate("Pressure")
        var have = momentModel.weather.have
        var showArrow = have
        arrowColor = inspector.textColor
        arrowAlpha = inspector.textAlpha
        // Local copy: a normal reading resets it to 1, a rapid trend lowers it to 0.7, and it is
        // written back to the field near the end.
        var arrowAlpha = this.arrowAlpha
        var percent = ""
        val error = pressureMb.error
        // An error on existing data hides the arrow, and hides the whole row when the weather UI
        // treats that error as hidden.
        if (have) {
            if (error != null) {
                have = !weather.isHiddenError(error)
                showArrow = false
            }
        }
        container.setVisible(have)
        if (!have) return
        if (error != null) {
            percent = weather.formatError(text, error)
        } else {
            percent = text + " " + WeatherUtil.formatPressureValue(momentModel.weather)
            arrowAlpha = 1f
            val trend = pressureMb.trend
            // A NaN trend hides the arrow; otherwise the angle from findArrowAngle is converted
            // from degrees.
            if (!trend.isNaN()) {
                val rapidColor = findArrowColor(trend)
                if (rapidColor != -1) {
                    arrowColor = rapidColor
                    arrowAlpha = 0.7f
                }
                arrow.setDirection(Math.toRadians(findArrowAngle(trend).toDouble()).toFloat())
            } else {
                showArrow = false
            }
        }

        txt.text = percent
        this.arrowAlpha = arrowAlpha
        container.invalidate()
        arrow.setVisible(showArrow)
        updateColor()
    }

    override fun onSchemeChange() {
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
        arrow.image.setColor(arrowColor)
        arrow.image.setAlpha(arrowAlpha * inspector.textAlpha)
    }

    private fun findArrowColor(trend: Float): Int {
        // Only the size of the trend counts, so a fast fall is tinted like a fast rise; for
        // example, -0.8 exceeds 0.667 and gives RAPIDLY_COLOR.
        if (Math.abs(trend) > RISING_RAPIDLY) {
            return RAPIDLY_COLOR
        }
        // -1 keeps the arrow in the text color
        return -1
    }

    companion object {
        private val ANGLE_RISING = 25f
        private val ANGLE_RISING_RAPIDLY = 70f
        private val RISING = 0.23333333333f
        private val RAPIDLY_COLOR = 0xFC5052
        private val RISING_RAPIDLY = 0.6666666667f

        /**
         * Maps a trend to degrees: above RISING_RAPIDLY tilts 70, above RISING 25, else 0. A
         * rising trend negates the tilt, then 90 is subtracted. For example, 0.3 gives -25 - 90 =
         * -115, -0.8 gives 70 - 90 = -20, and 0.1 gives -90.
         */
        fun findArrowAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Logger.severe("PressureArrow, trend is Float.NaN, trend=" + trend)
                return Float.NaN
            }

            val absTrend = Math.abs(trend)
            val angle: Float
            if (absTrend > RISING_RAPIDLY) {
                angle = ANGLE_RISING_RAPIDLY
            } else if (absTrend > RISING) {
                angle = ANGLE_RISING
            } else {
                angle = 0f;
            }
            return (if (trend > 0) -angle else angle) - 90
        }
    }
}
