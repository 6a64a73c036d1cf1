/*
 * Draws the round refresh indicator: an icon centred on a circle, with the control sized to the
 * circle and pivoted on its centre. Both bitmaps take their colours from the UI manager's style
 * keys when the indicator joins a stage, and again on each style signal until it leaves.
 */
package app.ui.skins

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Bitmap2

internal class RefreshIndicator : UiControl() {
    /**
     * circle and icon must both be assigned before doInit runs, because it reads both.
     */
    lateinit var circle: Bitmap2
    lateinit var icon: Bitmap2

    private val colorListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateColor()
        }
    }

    private fun updateColor() {
        val uiManager = requireStage().uiManager

        var color = uiManager.getColor("backgroundColor")
        var alpha = uiManager.getAlpha("backgroundAlpha")

        circle.color = color
        circle.alpha = alpha
        color = uiManager.getColor("color")
        alpha = uiManager.getAlpha("alpha")

        icon.color = color
        // This resets icon.alpha to the plain "alpha" value, replacing any pull-progress alpha
        // until the next progress update.
        icon.alpha = alpha
    }

    override fun doInit() {
        circle.setSourceMode(2)
        addChild(circle)

        val width = circle.width
        setSize(width, circle.height)

        // Rotate around the centre of the circle
        val width2 = circle.width;
        pivotX = width2 / 2
        pivotY = circle.height / 2

        icon.setSourceMode(2)
        addChild(icon)
        // Centres the icon on the circle: a 48 px circle with a 24 px icon places it at 12, 12.
        icon.x = (circle.width / 2)-(icon.width / 2)
        icon.y = (circle.height / 2)-(icon.height / 2)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.styleSignal.addListener(colorListener)
        updateColor()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().uiManager.styleSignal.removeListener(colorListener)
    }
}
