package transition

import rs.lib.mp.pixi.DisplayObject

/**
 * Moves a display object between two points by a phase from 0 (from) to 1 (to): the temperature
 * text as the inspector folds between its full and mini faces, and the inspector HUD's time
 * indicator and background (tween.PositionTween).
 */
class TemperatureTransition(private val target: DisplayObject) {
    private var fromX = 0f
    private var fromY = 0f
    private var toX = 0f
    private var toY = 0f

    fun setFrom(x: Float, y: Float) {
        fromX = x
        fromY = y
    }

    fun setTo(x: Float, y: Float) {
        toX = x
        toY = y
    }

    fun setPhase(phase: Float) {
        target.x = fromX + (toX - fromX) * phase
        target.y = fromY + (toY - fromY) * phase
    }
}
