/*
 * Horizontal value slider made of a line shape, a square thumb and an optional text label beneath
 * them. value is clamped to minValue..maxValue, and while on stage each change moves the thumb,
 * rebuilds the label and dispatches changed. Touch input arrives through onMotion only while the
 * slider is on stage. Pressing jumps the value to the touched spot, dragging shifts it relative to
 * that start, and lifting dispatches released.
 */
package app.ui.skins

import app.core.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Shape
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory

internal open class ValueSlider : UiControl() {
    @JvmField
    var changed: Signal<Any> = Signal()
    @JvmField
    var released: Signal<Any> = Signal()
    private val touchPoint = Point2()
    private var touchStartPoint: Point2? = null
    private var touchStartValue = 0f
    private var touchState = STATE_IDLE

    private lateinit var line: Shape
    private lateinit var thumb: Shape
    private var fontStyle: FontStyle? = null
    private var valueLabel: TextField? = null

    private var enabled = true
    var minValue = 0f
        set(i) {
            field = i
        }
    var maxValue = 1f
        set(j) {
            field = j
        }

    abstract class ValueFormatter {
        abstract fun format(value: Float): String?
    }

    private var valueFormatter: ValueFormatter? = null

    private var label: String? = null

    var value = 0f
        set(v) {
            // Equal values and NaN are ignored, and other values are clamped: 1.4 with range 0..1
            // stores 1.
            if (field == v) return
            if (v.isNaN()) {
                Logger.info("RsSlider.setValue(), value is Float.NaN")
                return
            }
            field = v
            if (v < minValue) field = minValue
            if (v > maxValue) field = maxValue
            // Off stage the value is only stored: the shapes may not exist yet, and changed is not
            // dispatched.
            if (stage == null) return
            layoutThumb()
            updateValueLabel()
            changed.dispatch(null)
        }
    private val motionListener: EventListener<InputEvent>

    init {
        setSize(200f, 20f)
        setInteractive(true)
        motionListener = EventListener { event: InputEvent ->
            if (!enabled) return@EventListener
            // Start and up events are consumed, while move events are passed on. A disabled slider
            // ignores every event.
            if (event.isStart()) {
                val e = event
                e.consumed = true
                onTouchBegan(e)
            } else if (event.isMove()) {
                onTouchMove(event)
            } else if (event.isUp()) {
                val e = event
                e.consumed = true
                onTouchEnd(e)
            }
        }
    }

    private fun layoutThumb() {
        // Gives the fraction of the range. Value 0.25 in 0..1 on a 200 px line puts the thumb's
        // left edge 50 px right of the line start.
        val k = (value - minValue) / (maxValue - minValue)
        thumb.setX(line.getX() + line.width * k)
        thumb.setY(line.getY() + line.height / 2 - thumb.height / 2)
    }

    private fun handleTouchMove(e: InputEvent) {
        touchPoint.x = e.x
        touchPoint.y = e.y
        globalToLocal(touchPoint, touchPoint)
        val startPoint = checkNotNull(touchStartPoint)
        // The drag is measured from the press point, so the thumb keeps its offset from the
        // finger.
        val dx = touchPoint.x - startPoint.x

        var nodeValue = dx / line.width
        // With range 0..1 on a 200 px line, a start value of 0.3 and a 50 px drag give 0.55. The
        // value setter clamps the result.
        nodeValue = touchStartValue + nodeValue * (maxValue - minValue)
        value = nodeValue
    }

    private fun setLabelText(label: String?) {
        // Without a font style no label is created, so setFontStyle must be called before any
        // label can show.
        val fontStyle = fontStyle ?: return
        var valueLabel = valueLabel
        if (valueLabel == null) {
            valueLabel = TextFieldFactory.createDefault(fontStyle)
            addChild(valueLabel)
            this.valueLabel = valueLabel
        }
        valueLabel.text = label ?: ""
        invalidate()
    }

    private fun updateValueLabel() {
        val s = valueFormatter?.format(value)
        // The label and the formatted value are joined, so "Speed: " plus "5" gives "Speed: 5".
        // Either part may be absent.
        val valueLabel = (label ?: "") + (s ?: "")
        if (stage == null) return
        setLabelText(valueLabel)
    }

    private fun onTouchBegan(e: InputEvent) {
        touchState = STATE_DRAGGING
        val startPoint = Point2(e.x, e.y)
        touchStartPoint = startPoint

        // touchStartPoint is this same object, so it is stored in local coordinates, matching
        // touchPoint in handleTouchMove.
        globalToLocal(startPoint, startPoint)
        val dx = startPoint.x - line.getX()


        val k = dx / line.width
        // A press at local x 150 on a 200 px line starting at 0 sets the value to 0.75 of the
        // range.
        touchStartValue = minValue + k * (maxValue - minValue)
        value = touchStartValue
    }

    private fun onTouchEnd(e: InputEvent) {
        // released fires only for a drag that began on this slider.
        if (touchState != STATE_DRAGGING) return
        touchState = STATE_IDLE
        released.dispatch(null)
    }

    private fun onTouchMove(e: InputEvent) {
        val e = e
        handleTouchMove(e)
    }

    private fun updateThumbColor() {
        val k = if (enabled) 0x5479AF else 0x555555
        thumb.setColor(k)
    }

    override fun doLayout() {
        val scale = requireStage().uiManager.getScale()
        line.setY(8 * scale)
        line.width = width
        layoutThumb()
        valueLabel?.apply {
            setX(0f)
            setY(line.getY() + line.height + 2 * scale)
        }

        // At scale 2 the line sits at 16 and is 8 high, so without a label the height is 24 + 32 =
        // 56.
        val height =
            line.getY() + line.height + (valueLabel?.height ?: (16 * scale))
        this.height = height
    }

    public override fun doStageAdded() {
        super.doStageAdded()

        val uiManager = requireStage().uiManager
        val scale = uiManager.getScale()

        // The shapes are built on the first stage add and reused when the slider is removed and
        // added again.
        if (!::line.isInitialized) {
            line = Shape()
            line.setColor(0xEEEEEE)
            line.setSize(4f, 4 * scale)
            addChild(line)
            thumb = Shape()
            thumb.setSize(8 * scale, 8 * scale)
            addChild(thumb)
        }
        updateThumbColor()
        updateValueLabel()
        layoutThumb()

        onMotion.addListener(motionListener)
    }

    public override fun doStageRemoved() {
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    fun setLabel(label: String?) {
        this.label = label
        updateValueLabel()
    }

    fun setValueFormatter(valueFormatter: ValueFormatter?) {
        this.valueFormatter = valueFormatter
        updateValueLabel()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // Before the first stage add the thumb does not exist yet.
        if (::thumb.isInitialized) updateThumbColor()
        invalidate()
    }

    fun setFontStyle(fontStyle: FontStyle?) {
        this.fontStyle = fontStyle
    }

    companion object {
        private const val STATE_IDLE = 1
        private const val STATE_DRAGGING = 2
    }
}
