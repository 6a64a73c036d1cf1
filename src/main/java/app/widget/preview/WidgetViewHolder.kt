/*
 * Holds one list row: a container for the widget's live preview layout and a title. bind()
 * replaces the preview each time and sends clicks on the preview to the listener supplied at
 * creation.
 */
package app.widget.preview

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ui.inflater
import yo.app.R

class WidgetViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    /**
     * Looked up by id on each access rather than cached.
     */
    private val previewContainer: ViewGroup
        get() = itemView.findViewById(R.id.preview)
    private val titleView: TextView
        get() = itemView.findViewById(R.id.title)
    private var clickListener: ((item: WidgetInfo) -> Unit)? = null

    fun bind(item: WidgetInfo) {
        // Cleared first, so rebinding a reused holder does not stack a second preview.
        previewContainer.removeAllViews()
        // Inflated without attaching, so the container's layout params apply, and then added
        // explicitly.
        itemView.inflater.inflate(item.layoutRes, previewContainer, false)
            .let { previewContainer.addView(it) }
        titleView.text = item.title
        previewContainer.apply {
            // Only the preview area reacts to clicks, not the title.
            isClickable = true
            setOnClickListener { clickListener?.invoke(item) }
        }
    }

    fun setClickListener(listener: ((item: WidgetInfo) -> Unit)?) {
        clickListener = listener
    }
}
