package tween

import rs.lib.mp.pixi.DisplayObject

/**
 * Places a display object on the straight line between a start and an end position: progress 0
 * puts it at the start, 1 at the end, 0.5 halfway.
 */
class PositionTween(private val target: DisplayObject) {
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f

    fun setStart(x: Float, y: Float) {
        startX = x
        startY = y
    }

    fun setEnd(x: Float, y: Float) {
        endX = x
        endY = y
    }

    fun setProgress(progress: Float) {
        target.setX(startX + (endX - startX) * progress)
        target.setY(startY + (endY - startY) * progress)
    }
}
