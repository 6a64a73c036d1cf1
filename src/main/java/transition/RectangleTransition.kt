package transition

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Moves and resizes a display object between two rectangles by a phase from 0 (from) to 1 (to).
 */
class RectangleTransition(private val target: DisplayObject) {
    private val from = FloatArray(4)
    private val to = FloatArray(4)

    fun setFrom(x: Float, y: Float, width: Float, height: Float) {
        from[0] = x; from[1] = y; from[2] = width; from[3] = height
    }

    fun setTo(x: Float, y: Float, width: Float, height: Float) {
        to[0] = x; to[1] = y; to[2] = width; to[3] = height
    }

    fun setPhase(phase: Float) {
        target.x = from[0] + (to[0] - from[0]) * phase
        target.y = from[1] + (to[1] - from[1]) * phase
        DisplayUtil.setSizeOf(target, from[2] + (to[2] - from[2]) * phase, from[3] + (to[3] - from[3]) * phase)
    }
}
