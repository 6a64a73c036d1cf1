/*
 * Shows a settable number of identical header rows, each built from the server info header layout
 * and bound with bindHeader. The count starts at one, and setItemCount redraws the whole list.
 */
package app.card.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import ui.ViewUtils

class ItemCountAdapter : RecyclerView.Adapter<ServerInfoHeaderHolder>() {
    private var itemCount = 1

    override fun onBindViewHolder(holder: ServerInfoHeaderHolder, position: Int) {
        holder.bindHeader()
    }

    override fun getItemCount(): Int = itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerInfoHeaderHolder {
        val view = ViewUtils.inflater(parent).inflate(R.layout.server_info_header, parent, false)
        return ServerInfoHeaderHolder(view)
    }

    fun setItemCount(value: Int) {
        this.itemCount = value
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
