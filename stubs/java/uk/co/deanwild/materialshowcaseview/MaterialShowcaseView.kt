// Stand-in for the showcase library's view (the library is not served): a mask over the activity
// with a clear circle around the target view and a line of text; a touch dismisses it.
package uk.co.deanwild.materialshowcaseview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
class MaterialShowcaseView private constructor(context: Context) : FrameLayout(context) {
    private var target: View? = null
    private var maskColor = Color.argb(0xB0, 0, 0, 0)
    /**
     * radius stays 0 unless setRadius is called, so by default no clear circle is cut; the library
     * instead sizes its default circle from the target's bounds.
     */
    private var radius = 0
    private var dismissOnTouch = false
    private var listener: IShowcaseListener? = null
    private val textView = TextView(context)
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        textView.setTextColor(Color.WHITE)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    class Builder(private val activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View): Builder {
            view.target = target
            return this
        }

        fun setContentText(text: CharSequence): Builder {
            view.textView.text = text
            return this
        }

        fun setMaskColour(color: Int): Builder {
            view.maskColor = color
            return this
        }

        fun setDismissOnTouch(dismiss: Boolean): Builder {
            view.dismissOnTouch = dismiss
            return this
        }

        fun setRadius(radius: Int): Builder {
            view.radius = radius
            return this
        }

        fun setListener(listener: IShowcaseListener): Builder {
            view.listener = listener
            return this
        }

        fun build(): MaterialShowcaseView = view
    }

    /**
     * The mask is added and the listener told at once, and nothing is returned, whereas the
     * library's show returns whether the showcase was shown.
     */
    fun show(activity: Activity) {
        val root = activity.window.decorView as ViewGroup
        root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listener?.onShowcaseDisplayed(this)
    }

    fun hide() {
        val parent = parent as? ViewGroup ?: return
        parent.removeView(this)
        listener?.onShowcaseDismissed(this)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(maskColor)
        val target = target ?: return
        val targetLocation = IntArray(2)
        val ownLocation = IntArray(2)
        target.getLocationInWindow(targetLocation)
        getLocationInWindow(ownLocation)
        val x = targetLocation[0] - ownLocation[0] + target.width / 2f
        val y = targetLocation[1] - ownLocation[1] + target.height / 2f
        canvas.drawCircle(x, y, radius.toFloat(), clearPaint)
        textView.translationY = y + radius
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dismissOnTouch && event.action == MotionEvent.ACTION_UP) {
            hide()
        }
        return true
    }
}
