/*
 * Feeds a RecyclerView from a mutable list of ListItem values, creating a different holder for
 * each ItemType. getItemViewType returns the item's ItemType ordinal, and onCreateViewHolder
 * matches that ordinal to pick a layout and holder. Each holder sends its clicks to one of the
 * nullable callback properties. Provider rows first pass through selectPosition, which keeps a
 * single item selected. The list changes only through addItems and replaceItems, and both refresh
 * the whole data set.
 */
package app.ui.weather

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.stations.ErrorItem
import app.stations.HeaderItem
import app.stations.ItemType
import app.stations.ListItem
import ui.ViewUtils

class ProviderListAdapter() : RecyclerView.Adapter<StationViewHolder>() {
    /**
     * Backing list. addItems and replaceItems refresh all rows, while selection changes and
     * notifyStationChanged refresh single positions.
     */
    private val items = ArrayList<ListItem>()
    /**
     * Called by selectPosition only after a provider row becomes newly selected. Every other
     * callback is called straight from a holder.
     */
    var onItemClick: ((position: Int) -> Unit)? = null
    /**
     * Called after every bind with the bound item, including rebinds caused by notifyItemChanged.
     */
    var onItemBound:((item:ListItem)->Unit)? = null
    var onRetry: (()->Unit)? = null
    var onStationClick:((position:Int) ->Unit)? = null
    var onAddCustomClick:((position:Int)->Unit)? = null
    var onProviderClick:((header:HeaderItem)->Unit)? = null

    private fun createErrorHolder(view: View):StationViewHolder
    {
        return StationViewHolder.create(
            view
        ) { _: Int, item: ListItem, _: View ->
            require(item is ErrorItem)
            val button = view.findViewById(R.id.button) as Button;
            // The listener and texts are set again on every bind because holders are reused for
            // different items.
            button.setOnClickListener {
                onRetry?.invoke()
            }

            button.text = item.buttonText
            view.findViewById<TextView>(R.id.error_text).text = item.text;
        }
    }

    private fun createAddHolder(view: View):StationViewHolder
    {
        return StationViewHolder.create(
            view
        ) { index: Int, item: ListItem, _: View ->
            val customSuggestionView = view.findViewById(R.id.add_custom_station) as TextView
            val text = SpannableString(item.text)
            // Underlines the whole label, from index 0 to its full length.
            text.setSpan(UnderlineSpan(), 0, text.length, 0)
            customSuggestionView.setText(text)
            customSuggestionView.setOnClickListener {
                // Passes the index captured when this row was bound.
                onAddCustomClick?.invoke(index)
            }
        }
    }



    /**
     * Keeps at most one item selected. The old selection is cleared and both rows are notified so
     * they rebind. For example, with item 2 selected and a tap on 5: item 2 is cleared and
     * changed, item 5 is set and changed, then onItemClick(5) runs.
     */
    private fun selectPosition(position:Int)
    {
        // A negative position such as -1 returns before indexing. Tapping the row that is already
        // selected also returns early, so onItemClick does not fire again.
        if(position < 0 || items[position].selected) return
        val oldPosition = items.indexOfFirst { it.selected }
        if(oldPosition != -1)
        {
            items[oldPosition].selected = false
            notifyItemChanged(oldPosition)
        }

        items[position].selected = true
        notifyItemChanged(position)
        if (position >= 0) {
            val listener = onItemClick
            listener?.invoke(position)
        }

    }

    /** A view holder for the loading item  */
    class LoadingViewHolder(
        view: View
    ) : StationViewHolder(view) {

        /**
         * Nothing to bind, since the loading row shows no item data.
         */
        override fun bind(position: Int, item:ListItem) {

        }

    }

    /**
     * The ordinal returned here is compared against ItemType ordinals in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }
    /**
     * Returns the number of items to display.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    fun addItems(newItems:List<ListItem>)
    {
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Matches by identity (===), so an equal but distinct item gives -1.
     */
    fun indexOf(station: ListItem):Int
    {
        var index = 0
        items.forEach {
            if(it === station) return index
            ++index
        }
        return -1
    }

    override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
        holder.bind(position, items[position]);
        onItemBound?.invoke(items[position])
    }


    /** Creates ViewHolder instances when necessary.  */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StationViewHolder {
        // Each branch inflates one layout for one ItemType. Any other view type throws Error.
        if(viewType == ItemType.TYPE_PROVIDER.ordinal)
        {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.provider_item, parent, false);
            // Provider rows go through selectPosition, so they behave as a single-choice group.
            return ProviderViewHolder(view).apply{
                setOnItemClick { position ->
                    selectPosition(position)
                }
            }
        }
        else if(viewType == ItemType.TYPE_STATION.ordinal)
        {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.station_item, parent, false);

            return StationItemHolder(view).apply {
                // Station rows report their position directly and do not change the selection.
                setOnSelectListener { position -> onStationClick?.invoke(position) }
            }
        }
        else if(viewType == ItemType.TYPE_LOADING.ordinal)
        {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.loading_item, parent, false);
            return LoadingViewHolder(view);
        }
        else if(viewType == ItemType.TYPE_ERROR.ordinal)
        {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.error_item, parent, false);
            return createErrorHolder(view)
        }
        else if(viewType == ItemType.TYPE_HEADER.ordinal)
        {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.header_item, parent, false);

            // Top padding depends on position. A header at position 0 gets header_padding, and
            // later headers get header_padding_top.
            return StationViewHolder.create(view) { position, item, _ ->
                ViewCompat.setPaddingRelative(
                    view,
                    parent.context.resources.getDimensionPixelSize(R.dimen.header_padding_start),
                    if (position == 0) parent.context.resources.getDimensionPixelSize(R.dimen.header_padding) else parent.context.resources.getDimensionPixelSize(R.dimen.header_padding_top),
                    parent.context.resources.getDimensionPixelSize(R.dimen.header_padding),
                    0
                );
                val titleView = view.findViewById<TextView>(R.id.title)
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                // Throws IllegalStateException if a non-header item reaches this holder.
                check(item is HeaderItem)
                titleView.text = item.text

                // bind header providers choice button
                val choiceView = view.findViewById(R.id.button) as TextView;

                // The choice button shows only when item.checked is true. Its text and listener
                // are still set in both cases.
                ViewUtils.setVisible(choiceView, item.checked)

                val spannableString = SpannableString(item.summary)
                spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
                choiceView.text = spannableString
                choiceView.setOnClickListener {
                    onProviderClick?.invoke(item)
                }

                // The icon and tint are applied only when checked. Otherwise the button is hidden,
                // so an icon left on a reused holder cannot be seen.
                if (item.checked) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        choiceView,
                        ContextCompat.getDrawable(view.context, R.drawable.choice_icon), null, null, null)
                    choiceView.compoundDrawablePadding = view.context
                        .resources
                        .getDimensionPixelSize(R.dimen.header_padding)
                    TextViewCompat.setCompoundDrawableTintList(choiceView,
                        ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.choice_icon_tint)))
                }
            }
        }

        else if(viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal)
        {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.add_custom_station_item, parent, false)
            return createAddHolder(view)
        }
        else throw Error("Not implemented")
    }

    /**
     * Clears first and then reuses addItems, which results in a single full refresh.
     */
    fun replaceItems(newItems: List<ListItem>) {
        items.clear()
        addItems(newItems)
    }

    fun notifyStationChanged(item:ListItem)
    {
        // Found by identity. An item not in the list is ignored without any notification.
        val pos = items.indexOfFirst { it === item }
        if (pos == -1) return
        notifyItemChanged(pos)
    }

}
