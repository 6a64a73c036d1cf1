/*
 * Full-size overlay that shows a progress message and an optional cancel button, and swallows
 * every touch except those on the button. Pressing the button dispatches onCancel, whose
 * subscribers are cleared when the view leaves the window.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.holder.DeferredQueue
import app.debug2.Localizer
import res.R

class ProgressView : FrameLayout, View.OnTouchListener {
    @JvmField
    var onCancel = DeferredQueue<Any>()
    private lateinit var progressText: TextView
    private lateinit var cancelButton: Button
    /**
     * Reused buffer for the cancel button's visible bounds, refreshed on every intercepted touch.
     */
    private val cancelButtonRect = Rect()

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.progress_view, this, true)
        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.progress_background))
        progressText = findViewById(R.id.progress_text)
        cancelButton = findViewById(R.id.cancel_button)
        cancelButton.setText(Localizer.translate("Cancel"))
        cancelButton.isClickable = true
        cancelButton.setOnClickListener { onCancel.dispatch(null) }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onCancel.clear()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        cancelButton.getGlobalVisibleRect(cancelButtonRect)
        if (!cancelButtonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
            // intercept all touch events outside the cancel button
            return true
        }
        return false
    }

    fun setCancelable(value: Boolean) {
        cancelButton.visibility = if (value) VISIBLE else GONE
        // Registers the same dispatching click listener that the constructor sets.
        cancelButton.setOnClickListener { onCancel.dispatch(null) }
    }

    fun setText(text: String?) {
        progressText.text = text
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    /**
     * Returning true here and in onTouch consumes touches that reach the overlay itself, which
     * keeps them from views beneath it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
