package transition

import rs.lib.mp.pixi.DisplayObject

/**
 * Moves a display object's alpha between two values by a phase from 0 (from) to 1 (to).
 * [property] names the animated property; the alpha is the only one the callers animate.
 */
class AlphaTransition(private val target: DisplayObject, val property: String) {
    private var from = 0f
    private var to = 1f

    fun setFrom(value: Float) {
        from = value
    }

    fun setTo(value: Float) {
        to = value
    }

    fun setPhase(phase: Float) {
        target.alpha = from + (to - from) * phase
    }
}
