/*
 * Draws the time bar's cursor marker. updateView rebuilds an inner container with body and dot on
 * non-tablets, or glow and body on tablets, then sizes the control to body and recolors it. Colors
 * come from the stage's "minorColor", refreshed on scheme changes, with live and focus states
 * overriding parts. body, glow and dot must be assigned before the cursor is added to a stage,
 * because updateView reads them there.
 */
package yo.lib.gl.ui.timeBar

import settings.AppSettings.DeviceType
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class TimeBarCursor(private val timeBar: TimeBar) : UiControl() {
    /**
     * When live on non-tablets, the dot takes a fixed color that differs from the body.
     */
    private var isLive = false

    lateinit var shadow: DisplayObject
    lateinit var body: DisplayObject
    lateinit var glow: DisplayObject
    lateinit var dot: DisplayObject
    /**
     * A phase of 0 hides the cursor.
     */
    private var alphaPhase = 1f
    private val container = DisplayObjectContainer()

    private val onSchemeChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColor()
        }
    }

    private fun updateColor() {
        // Does nothing while off-stage, since the color comes from the stage's uiManager.
        val color = (stage ?: return).uiManager.getColor("minorColor")
        setColorLight(color)
        if (isLive) {
            dot.setColor(0x70a7c3)
            body.setColor(color)
        } else {
            dot.setColor(color)
            body.setColor(color)
        }
        // Tablets override the body color with white, or a focus color while focused, and color
        // the glow to match.
        if (DeviceType.isTablet) {
            var color = 0xffffff
            if (isFocused) {
                color = 0xa9e6ff
            }
            body.setColor(color)
            glow.setColor(color)
        }
    }

    private fun updateView() {
        container.removeChildren()
        // The dot is 60% of body's scale and offset by body's width so it sits in body's middle.
        dot.scaleX = body.scaleX * 0.6f
        dot.scaleY = body.scaleY * 0.6f
        val w = DisplayUtil.getWidthOf(body)
        dot.x = w / 2 - DisplayUtil.getWidthOf(dot) / 2
        dot.y = w / 2 - DisplayUtil.getHeightOf(dot) / 2
        if (DeviceType.isTablet) {
            if (isLive) {
                container.addChild(glow)
                container.addChild(body)
            } else {
                container.addChild(glow)
                container.addChild(body)
            }
        } else {
            container.addChild(body)
            container.addChild(dot)
        }
        updateColor()
        // The control's size follows body alone, not the glow.
        setSizeInternal(DisplayUtil.getWidthOf(body), DisplayUtil.getHeightOf(body), false)
        invalidateAll()
    }

    override fun doLayout() {
        val body = body
        if (stage == null) return
        val w = DisplayUtil.getWidthOf(body)
        // Pivoting at body's centre makes x and y place the cursor's centre.
        pivotX = w / 2f
        pivotY = DisplayUtil.getHeightOf(body) / 2f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateView()
        requireStage().uiManager.schemeChange.add(onSchemeChange)
    }

    override fun doStageRemoved() {
        requireStage().uiManager.schemeChange.remove(onSchemeChange)
        super.doStageRemoved()
    }

    fun setAlphaPhase(alphaPhase: Float) {
        if (this.alphaPhase == alphaPhase) return
        this.alphaPhase = alphaPhase
        updateColor()
        isVisible = alphaPhase != 0f
    }

    override var isFocused: Boolean
        get() = super.isFocused
        set(isFocused) {
            super.isFocused = isFocused
            // The time bar is told about focus before the view is rebuilt with the new focus
            // colors.
            timeBar.afterCursorFocused(isFocused)
            updateView()
        }

    fun setLive(isLive: Boolean) {
        if (this.isLive == isLive) return
        this.isLive = isLive
        updateView()
    }

    init {
        name = "cursor"
        addChild(container)
    }
}
