/*
 * Binds a provider row: the titled part comes from TitledItemHolder, plus a radio button, a
 * loading indicator and an optional temperature with a weather icon. Both the radio button and the
 * whole row forward layoutPosition to one callback, which the adapter installs through
 * setOnItemClick.
 */
package app.ui.weather

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.core.CrashReporter
import app.stations.ProviderItem
import app.weather.WeatherIconBinder
import ui.ViewUtils

class ProviderViewHolder internal constructor(itemView: View) : TitledItemHolder(itemView) {

    /**
     * Looked up with findViewById on every access rather than cached.
     */
    private val weatherIconView: ImageView
        get() = itemView.findViewById(R.id.weather_icon) as ImageView

    private val temperatureView: TextView
        get() = itemView.findViewById(R.id.temperature) as TextView

    private val radioButton: RadioButton
        get() = itemView.findViewById(R.id.radio) as RadioButton

    private val progressView: View
        get() = itemView.findViewById(R.id.progress)

    private var onItemClick: ((position: Int) -> Unit)? = null


    override fun bindItem(position: Int, item: ProviderItem) {
        super.bindItem(position, item)
        val showTemperature: Boolean
        val extras = item.extras
        // Null extras mean data is still loading: the progress view shows, and temperature and
        // icon are hidden. Extras with a blank temperature hide all three.
        showTemperature = extras != null && !extras.temperature.isNullOrBlank()
        ViewUtils.setVisible(progressView, extras == null)
        ViewUtils.setVisible(temperatureView, showTemperature)
        ViewUtils.setVisible(
            weatherIconView, showTemperature
        )
        if (showTemperature && extras != null) {
            ViewUtils.setVisible(temperatureView, showTemperature)
            temperatureView.text = extras.temperature ?: ""
            // The drawable id is the base resource id plus extras.icon.
            weatherIconView.setImageResource(WeatherIconBinder.iconResourceBase() + extras.icon)
        }
        radioButton.setOnClickListener { view: View ->
            if (layoutPosition == -1) {
                CrashReporter.setStringKey("providerListItem", item.toString())
                CrashReporter.recordException(RuntimeException("Invalid position index"))
            } else {
                onItemClick?.invoke(layoutPosition)
            }
        }
        radioButton.isChecked = item.selected
        itemView.setOnClickListener { view: View -> onItemClick?.invoke(layoutPosition) }
    }

    fun setOnItemClick(onItemClick: ((position: Int) -> Unit)?) {
        this.onItemClick = onItemClick
    }
}
