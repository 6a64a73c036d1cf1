/*
 * A settings row that shows a message and a button labelled to open notification settings, and
 * that calls the onClick callback when the button is tapped. The text setter updates the bound
 * TextView if there is one. onBindViewHolder caches that view and applies the stored text again,
 * so text may be set before or after binding.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.debug2.Localizer
import yo.app.R

class AlertPreference @JvmOverloads constructor(context: Context, set: AttributeSet? = null) : Preference(context, set, 0) {
    private var textView: TextView? = null
    @JvmField
    var onClick: (() -> Unit)? = null



    var text: CharSequence = "[Some text here]"
        set(value) {
            field = value
            textView?.text = value
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        textView = itemView.findViewById(R.id.text)
        textView?.text = text
        itemView.findViewById<TextView>(R.id.button).also {
            it.text = Localizer.format("Open {0}", Localizer.translate("Notification Settings"))
            it.setOnClickListener(::onButtonClick)
        }
        // The row itself takes no taps, so only the button responds.
        itemView.isClickable = false
    }

    private fun onButtonClick(v: View) {
        onClick?.invoke()
    }
}
