/*
 * Binds ProviderItem rows: bind rejects any other ListItem through check, then bindItem sets the
 * title and shows the summary view only for a non-empty summary. Subclasses override bindItem and
 * reuse the protected view lookups.
 */
package app.ui.weather

import android.view.View
import android.widget.TextView
import app.stations.ListItem
import app.stations.ProviderItem
import ui.ViewUtils

open class TitledItemHolder(itemView: View) : StationViewHolder(itemView) {
    override fun bind(position: Int, data: ListItem) {
        check(data is ProviderItem)
        bindItem(position, data)
    }

    open fun bindItem(position: Int, item: ProviderItem) {
        titleView().text = item.titleText
        val hasSummary = !item.summary.isNullOrEmpty()
        val summaryView: TextView = summaryView()
        ViewUtils.setVisible(summaryView, hasSummary)
        // A null summary sets empty text, which clears text left in a reused row.
        summaryView.setText(item.summary ?: "")
    }

    protected fun summaryView(): TextView {
        return itemView.findViewById(R.id.summary)
    }

    protected fun titleView(): TextView {
        return itemView.findViewById(R.id.title)
    }
}
