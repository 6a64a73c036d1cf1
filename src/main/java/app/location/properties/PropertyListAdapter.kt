/*
 * Binds each PropertyListItem to a row inflated from the given layout. It writes the item's
 * fallback into the title view and its text into the summary view. It tags the row with the item
 * so that click listeners can get the item back from the view.
 */
package app.location.properties

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import lists.PropertyListItem
import app.resources.ResourceIds

class PropertyListAdapter(context: Context, private val layoutResId: Int, objects: List<PropertyListItem>) :
    ArrayAdapter<PropertyListItem>(context, layoutResId, objects) {

    private val inflater: LayoutInflater = context.getSystemService("layout_inflater") as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused when one is given; inflating with attachToRoot false leaves
        // attaching the row to the ListView.
        val view = convertView ?: inflater.inflate(layoutResId, parent, false)
        val item = getItem(position) ?: return view
        val titleTv: TextView = view.findViewById(ResourceIds.title)
        titleTv.text = item.fallback
        val valueTv: TextView = view.findViewById(ResourceIds.summary)
        val valueText: CharSequence? = item.text
        // A null text becomes an empty string, so a recycled row never keeps the previous item's
        // summary.
        valueTv.text = valueText ?: ""
        view.tag = item
        return view
    }
}
