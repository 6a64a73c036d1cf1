/*
 * Shows WeatherTypeItem rows in a RecyclerView, each bound by a WeatherTypeViewHolder that reports
 * clicks to onItemClickListener.
 */
package app.weather.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import weatherui.R
import ui.ViewUtils

class WeatherTypeAdapter(private val items: MutableList<WeatherTypeItem>) :
    RecyclerView.Adapter<WeatherTypeViewHolder>() {
    var onItemClickListener: ((WeatherTypeItem) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: WeatherTypeViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherTypeViewHolder {
        val inflater = ViewUtils.layoutInflater(parent)
        val view = inflater.inflate(R.layout.weather_type_item, parent, false)

        val result = WeatherTypeViewHolder(view)
        // The listener is copied into each holder when it is created, so it must be set first;
        // changing it later only reaches new holders.
        result.setItemClickListener(onItemClickListener)
        return result
    }
}
