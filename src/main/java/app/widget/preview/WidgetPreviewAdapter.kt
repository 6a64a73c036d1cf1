/*
 * RecyclerView adapter that shows a fixed list of WidgetInfo. It creates one WidgetViewHolder per
 * item view and binds each position's widget to it.
 */
package app.widget.preview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ui.inflater
import yo.app.R

class WidgetPreviewAdapter(private val items: List<WidgetInfo>) : RecyclerView.Adapter<WidgetViewHolder>() {
    var itemClickListener: ((item: WidgetInfo) -> Unit)? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder {
        val inflater = parent.inflater
        val itemView = inflater.inflate(R.layout.widget_preview_list_item, parent, false)
        return WidgetViewHolder(itemView).apply {
            // The listener is copied at creation time. Changing itemClickListener later does not
            // reach holders that already exist.
            setClickListener(itemClickListener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so a holder is only reused for the same widget.
        return position
    }
}
