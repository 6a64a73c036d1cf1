/*
 * Binds one WeatherTypeItem to a row whose first child is a WeatherTypeView, showing its icon,
 * description and highlight, and passing clicks to the listener.
 */
package app.weather.list

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.weather.ui.mp.view.WeatherTypeView

class WeatherTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var itemClickListener: ((WeatherTypeItem) -> Unit)? = null

    fun setItemClickListener(itemClickListener: ((WeatherTypeItem) -> Unit)?) {
        this.itemClickListener = itemClickListener
    }

    fun bind(item: WeatherTypeItem) {
        val weatherView = this.weatherView
        weatherView.iconResId = item.iconResId
        weatherView.text = item.description

        // The click handler is replaced on each bind, so it reports the item now shown. The
        // listener is read at click time, and while it is null clicks are ignored.
        itemView.setOnClickListener { dispatchItemClick(this, item, it) }

        weatherView.setHighLighted(item.isSelected)
        // The highlighted icon replaces the normal one only when the item is selected and has one.
        if (item.isSelected && item.highlightedIconResId != -1) {
            weatherView.iconResId = item.highlightedIconResId
        }
    }

    private fun dispatchItemClick(holder: WeatherTypeViewHolder, item: WeatherTypeItem, view: View) {
        holder.itemClickListener?.let {
            it.invoke(item)
        }
    }

    private val weatherView: WeatherTypeView
        get() {
            // The row root must be a ViewGroup whose first child is a WeatherTypeView; otherwise
            // this throws.
            val group = itemView as? ViewGroup ?: throw IllegalStateException("Check failed.")
            val child = group.getChildAt(0)
            return child as WeatherTypeView
        }
}
