package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A settings row: a title over a summary of the property's value. The whole row takes the
 * clicks; the summary line is hidden while it has no text.
 */
open class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val title = TextView(context)
    private val summary = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        val padding = dp(16f)
        setPadding(padding, dp(12f), padding, dp(12f))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        summary.visibility = GONE
        addView(title)
        addView(summary)
    }

    fun setTitle(text: CharSequence?) {
        title.text = text
    }

    fun setSummary(text: CharSequence?) {
        summary.text = text
        summary.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun getSummary(): TextView = summary

    fun setTopBottomPadding(px: Int) {
        setPadding(paddingLeft, px, paddingRight, px)
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
