/*
 * Runs slide-in, fade-in and fade-out animations on one view held through a weak reference, and
 * reports ends, plus show's start, through two signals. show and hide set isAnimating and then
 * start the animation. Their listeners change the view's visibility only while that flag is still
 * set. expand slides the view down from one full height above its place. The companion can also
 * fade out any view and remove it from the layout when the fade ends.
 */
package ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import app.prompt.Log2
import app.services.AnimationRes
import rs.lib.mp.event.Signal
import java.lang.ref.WeakReference

/**
 * The view is held weakly, so once it has been collected, expand, show and hide do nothing.
 */
public class ViewAnimator(view: View) {
    /**
     * hide also uses this value as the length of its fade-out.
     */
    private var fadeInDuration: Long = 200
    var expandDuration: Long = 300
    var animationEndEvent: Signal<Any?> = Signal()
    var animationStartEvent: Signal<Any?> = Signal()
    private var viewRef = WeakReference<View>(view)
    var isAnimating = false
        private set
    private val animators = mutableListOf<ViewAnimator>()

    private fun expandView(v: View) {
        var h = v.getHeight()
        // A zero height, such as on a view not yet laid out, would give an empty slide, so the
        // method only logs and returns.
        if(h == 0) {
            Log2.log("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", v)
            return
        }

        // The view starts offset upward by its full height and moves down to its place, so a
        // 120-pixel view starts 120 pixels above.
        var animation = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            -h.toFloat(),  // fromYDelta
            0f
        ) // toYDelta

        animation.duration = expandDuration
        animation.setAnimationListener(object: AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animationEndEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {
            }
        })

        v.startAnimation(animation)
    }

    public fun expand() {
        var v = viewRef.get()
        if(v != null) {
            this.expandView(v)
        }
    }

    public fun show() {
        var v = this.viewRef.get() ?: return
        var animation = AnimationUtils.loadAnimation(v.context, AnimationRes.fadeIn)
        animation.duration = fadeInDuration
        val interpolator = LinearInterpolator()
        animation.interpolator = interpolator
        animation.setAnimationListener(object: AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animationEndEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {
                // Visibility and the start signal depend on isAnimating, which show sets just
                // before calling startAnimation.
                if(!isAnimating) return;
                v.visibility = View.VISIBLE
                animationStartEvent.dispatch(null)
            }
        })
        // The view stays invisible until the animation starts, so it never shows at full opacity
        // before the fade.
        v.visibility = View.INVISIBLE
        this.isAnimating = true
        v.startAnimation(animation)
    }

    public fun hide() {
        var v = this.viewRef.get() ?: return
        var animation = AnimationUtils.loadAnimation(v.context, AnimationRes.fadeOut)
        animation.duration = fadeInDuration
        val interpolator = LinearInterpolator()
        animation.interpolator = interpolator
        animation.setAnimationListener(object: AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // The view becomes INVISIBLE and keeps its layout space, unlike hideView, which
                // uses GONE.
                if(!isAnimating) return;
                v.visibility = View.INVISIBLE
                animationEndEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }
        })
        this.isAnimating = true
        v.startAnimation(animation)
    }

    companion object {
        class HideOnEndListener(private val view: View): AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        }

        fun hideView(view: View) {
            val animation = AnimationUtils.loadAnimation(view.context, AnimationRes.fadeOut)
            // A fixed 500 ms, separate from the instance durations.
            animation.duration = 500
            val interpolator = LinearInterpolator()
            animation.interpolator = interpolator
            animation.setAnimationListener(HideOnEndListener(view))
            view.startAnimation(animation)
        }
    }
}
