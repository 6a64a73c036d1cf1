/*
 * Implements every listener callback as a no-op, so subclasses override only the events they need.
 */
package app.animation2

abstract class AnimatorListenerAdapter : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
