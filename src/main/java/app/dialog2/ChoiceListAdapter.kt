/*
 * Shows LocalizedText entries as single-choice rows, each with a title, an optional HTML
 * description and a radio button that mirrors the entry's isActive flag. selectItem rewrites
 * isActive on every entry and then asks the list to redraw. getView rebinds a recycled row, or a
 * newly inflated one, from the entry at that position.
 */
package app.dialog2

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import app.model.LocalizedText
import va.R

class ChoiceListAdapter(
    context: Context,
    resource: Int,
    private val myItems: List<LocalizedText>
) : ArrayAdapter<LocalizedText>(context, resource, myItems) {

    /**
     * Exactly one entry ends up active; an index outside 0 until size leaves every entry inactive.
     */
    fun selectItem(index: Int) {
        for (i in myItems.indices) {
            myItems[i].isActive = i == index
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if (v == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = inflater.inflate(R.layout.b, parent, false)
        }
        val paddingLeft = context.resources.getDimensionPixelSize(R.dimen.b)
        val paddingRight = context.resources.getDimensionPixelSize(R.dimen.i)
        val paddingVertical = context.resources.getDimensionPixelSize(R.dimen.d)
        // Padding is set on every bind, so recycled rows get it too.
        v!!.setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical)
        val item = getItem(position) ?: error("Required value was null.")
        val titleView = v.findViewById<TextView>(R.id.e0)
        titleView.text = item.fallback

        val searchText = (item.text ?: "").toString()

        val descriptionView = v.findViewById<TextView>(R.id.a0)
        descriptionView.text = Html.fromHtml(searchText)
        // A null or empty text hides the description, so the row shows only its title.
        descriptionView.visibility = if (TextUtils.isEmpty(item.text)) View.GONE else View.VISIBLE
        val radio = v.findViewById<View>(R.id.V) as RadioButton
        radio.isChecked = item.isActive
        // The radio only displays state; taking away clicks and focus leaves taps to the list row
        // itself.
        radio.isClickable = false
        radio.isFocusable = false
        // The row's tag holds the bound entry, so handlers can read it back from the view.
        v.tag = item
        return v
    }
}
