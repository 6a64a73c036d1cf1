/*
 * Custom frame layout that shows an icon and a label from weather_type_view, with a selector view
 * whose selected state follows focus and whose activated state follows setHighLighted.
 * Highlighting also turns the label white and bold and tints the icon white; clearing it restores
 * the label colour captured at inflation.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ui.ViewUtils
import weather.R

class WeatherTypeView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    /**
     * Explicit two-argument constructor for XML inflation, because the primary constructor's
     * default arguments are not visible to Java callers.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    var iconResId: Int = 0
        set(value) {
            iconView().setImageResource(value)
            field = value
        }

    var text: CharSequence = ""
        set(value) {
            textView().text = value
            field = value
        }
    private var textColor = 0

    private fun onFocusChanged(view: View?, hasFocus: Boolean) {
        getSelector().isSelected = hasFocus
    }

    private fun applyHighlight(highlight: Boolean) {
        if (highlight) {
            textView().setTextColor(Color.WHITE)
            textView().typeface = Typeface.DEFAULT_BOLD
            iconView().setColorFilter(Color.WHITE)
        } else {
            textView().setTextColor(textColor)
            textView().typeface = Typeface.DEFAULT
            iconView().setColorFilter(0)
        }
    }

    @SuppressLint("WrongViewCast")
    private fun getSelector() : View {
        return findViewById<View>(R.id.selector)
    }

    private fun iconView(): ImageView = findViewById<ImageView>(R.id.icon)

    @SuppressLint("WrongViewCast")
    private fun textView(): TextView = findViewById<TextView>(R.id.text)

    fun setHighLighted(highlight: Boolean) {
        getSelector().isActivated = highlight
        applyHighlight(highlight)
    }

    /**
     * Runs after the property initializers, so textColor is overwritten here with the colour the
     * inflated layout gives the label; inflation must come first so that the findViewById lookups
     * find the children.
     */
    init {
        inflate(context, R.layout.weather_type_view, this)
        onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }
        textColor = textView().currentTextColor
        ViewUtils.setFocusable(textView(), false)
    }
}
