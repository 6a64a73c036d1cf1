/*
 * Puts common View calls behind static entry points for Java callers, and the extensions at the
 * end give Kotlin callers the same behaviour. The visibility setters, under every name, go through
 * setVisible, so false always means GONE. The inflater helpers all come down to
 * LayoutInflater.from on the view's context.
 */
package ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat

/**
 * Small helpers for Android views: visibility, inflaters, posting and one-shot layout callbacks.
 */
object ViewUtils {

    /**
     * Shows the view, or hides it without keeping its space; a null view is ignored.
     */
    @JvmStatic
    fun setVisible(view: View?, visible: Boolean) {
        view ?: return
        val visibility = if (visible) View.VISIBLE else View.GONE
        // The visibility is only written when it changes, so hiding a view that is already GONE
        // leaves it untouched.
        if (view.visibility != visibility) {
            view.visibility = visibility
        }
    }

    @JvmStatic
    fun setVisibleOrGone(view: View?, visible: Boolean) = setVisible(view, visible)

    @JvmStatic
    fun updateVisibility(view: View?, visible: Boolean) = setVisible(view, visible)

    /**
     * INVISIBLE and GONE both count as not visible, and a null view gives false.
     */
    @JvmStatic
    fun isVisible(view: View?): Boolean = view != null && view.visibility == View.VISIBLE

    @JvmStatic
    fun inflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    @JvmStatic
    fun layoutInflater(view: View): LayoutInflater = inflater(view)

    @JvmStatic
    fun inflaterOf(view: View): LayoutInflater = inflater(view)

    @JvmStatic
    fun getInflater(view: View): LayoutInflater = inflater(view)

    @JvmStatic
    fun post(view: View, action: () -> Unit) {
        view.post { action() }
    }

    /**
     * Runs the action once, after the view's next layout pass.
     */
    @JvmStatic
    fun runOnLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed before the action runs, which makes it fire only once;
                // without this it would run after every later layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }

    @JvmStatic
    fun setOnClick(view: View, listener: View.OnClickListener) {
        view.setOnClickListener(listener)
    }

    @JvmStatic
    fun setFocusable(view: View, focusable: Boolean) {
        view.isFocusable = focusable
        // Both flags are set together, so the view can take focus in touch mode as well as by
        // keys.
        view.isFocusableInTouchMode = focusable
    }

    @JvmStatic
    fun drawableFor(view: View, resId: Int): Drawable? = ContextCompat.getDrawable(view.context, resId)
}

/**
 * Visible shows the view; false hides it without keeping its space.
 */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) = ViewUtils.setVisible(this, value)

var View.enabled: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
    }

/**
 * Same as ViewUtils.inflater, as a property for Kotlin callers.
 */
val View.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

/**
 * The visible property's setter already compiles to setVisible(View, boolean) in this file's
 * class, so this extension needs its own JVM name to avoid a clash.
 */
@JvmName("showOrHide")
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)
