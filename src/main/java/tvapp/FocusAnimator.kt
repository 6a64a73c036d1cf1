package tvapp

import android.view.View

/**
 * Scales a view up while it is focused (or selected) and back down when it is not; with
 * [alphaEnabled] the unfocused view is also dimmed to [dimAlpha].
 *
 * @param scale the focused scale
 * @param duration animation time in ms
 */
class FocusAnimator(private val view: View, private val scale: Float, private val duration: Long) {
    @JvmField
    var alphaEnabled = false

    @JvmField
    var dimAlpha = 1f

    /**
     * @param immediate jumps to the state with no animation
     */
    fun setFocused(focused: Boolean, immediate: Boolean) {
        val targetScale = if (focused) scale else 1f
        val targetAlpha = if (focused || !alphaEnabled) 1f else dimAlpha
        if (immediate) {
            view.scaleX = targetScale
            view.scaleY = targetScale
            if (alphaEnabled) view.alpha = targetAlpha
            return
        }
        val animator = view.animate().scaleX(targetScale).scaleY(targetScale).setDuration(duration)
        if (alphaEnabled) animator.alpha(targetAlpha)
        animator.start()
    }
}
