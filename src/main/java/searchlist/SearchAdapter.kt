/*
 * Each row's item is read from the source by position, and getItemCount asks the source too, so
 * the adapter keeps no rows of its own and follows the source's list.
 */
package searchlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.banner.list.PressEvent
import locationsearch.R
import search.SearchHelper
import searchmodel.LocationListItem

/**
 * The location search list: one row per item of the source, a click hands the item to the
 * callback (search results to onSearchResultClick, the user's locations to onItemClick), a long
 * press hands it on with the row's view (onItemPress).
 */
class SearchAdapter(
    private val callback: ItemCallback,
    private val searchHelper: SearchHelper,
    private val source: ItemSource
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {
    /**
     * Runs last in each bind, after the texts and listeners are set, so it sees the row fully
     * bound.
     */
    var onBind: ((ViewHolder) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)

        fun setSelected(value: Boolean) {
            itemView.isSelected = value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_search_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = source.getItems()[position]
        holder.name.text = item.name
        holder.description.text = item.description
        // A null or empty description is hidden with GONE, so it takes no space.
        holder.description.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Set again on every bind, so a recycled holder's listener dispatches its current item,
        // not the one it showed before.
        holder.itemView.setOnClickListener {
            if (item.isSearchResult) callback.onSearchResultClick.dispatch(item) else callback.onItemClick.dispatch(item)
        }
        holder.itemView.setOnLongClickListener {
            callback.onItemPress.dispatch(PressEvent(holder.itemView, item))
            // Returning true consumes the long press, so no click follows it.
            true
        }
        onBind?.invoke(holder)
    }

    override fun getItemCount(): Int = source.getItems().size

    fun clearItems() {
        // Empties the list that getItems returns, then notifyDataSetChanged makes the list re-read
        // its count and rows.
        source.getItems().clear()
        notifyDataSetChanged()
    }
}
