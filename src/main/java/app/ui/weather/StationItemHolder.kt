/*
 * Binds a StationItem into a list row. The summary line shows a description of summary, status and
 * distance, and the temperature and weather icon appear once extras are present, with a progress
 * view while extras are null. The row also sets the radio button's checked state, a lock marker
 * for providers flagged isAerisProvider when the license is not unlimited, and the icon
 * background. Touches on the radio button and clicks on the row both report the adapter position
 * to the listener given to setOnSelectListener. The companion builds the description into a reused
 * SpannableStringBuilder.
 */
package app.ui.weather

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.weather.WeatherIconBinder
import app.stations.ProviderItem
import app.stations.StationItem
import units.UnitManager
import ui.ViewUtils
import yo.lib.mp.model.YoModel

class StationItemHolder(itemView: View) : TitledItemHolder(itemView) {
    private var listener: ((Int) -> Unit)? = null
    /**
     * Reused on every bind and cleared before each build, so text from a previously bound item
     * does not carry over.
     */
    private val descriptionText = SpannableStringBuilder()

    @SuppressLint("ClickableViewAccessibility")
    override fun bindItem(position: Int, data: ProviderItem) {
        // The base class first fills the summary view from item.summary; the lines below replace
        // that with the built description and hide the view when the description is empty.
        super.bindItem(position, data)
        // Any other ProviderItem subtype throws IllegalStateException.
        check(data is StationItem)
        updateDescription(data)
        val hasDescription = descriptionText.isNotEmpty()
        val summaryView: TextView = summaryView()
        ViewUtils.setVisible(summaryView, hasDescription)
        if (hasDescription) {
            summaryView.text = descriptionText
        }
        // Temperature and icon show only for non-null extras with a non-blank temperature. Extras
        // with an empty temperature hide all three views: temperature, icon and progress.
        val hasTemperature = if (data.extras == null) {
            false
        } else {
            val temperature = data.extras?.temperature
            temperature != null && !temperature.isBlank()
        }
        ViewUtils.setVisible(progressView(), data.extras == null)
        ViewUtils.setVisible(temperatureView(), hasTemperature)
        ViewUtils.setVisible(weatherIconView(), hasTemperature)
        val extras = data.extras
        if (extras != null) {
            temperatureView().text = extras.temperature
            // extras.icon is added to the base resource id to select the drawable.
            weatherIconView().setImageResource(WeatherIconBinder.iconResourceBase() + extras.icon)
        }
        val radioButton: RadioButton = radioButton()
        val selected: Boolean = data.selected
        radioButton.isChecked = selected
        // Returning true consumes every touch, so the radio button never toggles itself: its
        // checked state comes only from data.selected, and selection is reported on ACTION_UP.
        radioButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // The position is read when the event fires, not when the row was bound.
                this.listener?.invoke(bindingAdapterPosition)
            }
            true
        }
        itemView.setOnClickListener { this.listener?.invoke(bindingAdapterPosition) }
        val locked: View = lockedView()
        val aerisLocked: Boolean = data.isAerisProvider && !(YoModel.licenseManager.isUnlimited)
        ViewUtils.setVisible(locked, aerisLocked)
        val iconView: ImageView = iconView()
        // Items that are not selectable get selectedBackground, and selectable ones get
        // defaultBackground.
        val background = ViewUtils.drawableFor(itemView, selectionBackground(!(data.selectable)))
        iconView.setImageDrawable(background)
    }

    fun setOnSelectListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    private fun updateDescription(data: StationItem) {
        descriptionText.clear()

        DescriptionBuilder.buildDescription(descriptionText, data)
    }

    private fun iconView(): ImageView {
        return itemView.findViewById(R.id.icon)
    }

    private fun lockedView(): View {
        return itemView.findViewById(R.id.locked)
    }

    private fun progressView(): View {
        return itemView.findViewById(R.id.progress)
    }

    private fun radioButton(): RadioButton {
        return itemView.findViewById(R.id.radio)
    }

    private fun temperatureView(): TextView {
        return itemView.findViewById(R.id.temperature)
    }

    private fun weatherIconView(): ImageView {
        return itemView.findViewById(R.id.weather_icon)
    }

    private fun selectionBackground(transparent: Boolean): Int {
        return if (transparent) {
            StationIconBackgrounds.selectedBackground
        } else {
            StationIconBackgrounds.defaultBackground
        }
    }

    companion object DescriptionBuilder {
        /**
         * Appends the summary, then the status after a space, then the distance after " - ",
         * skipping absent parts; a NaN distance is left out. For summary "Airport", status
         * "Online" and 2.5 km the text is "Airport Online - " followed by 2500 formatted as a
         * distance. The same builder is returned.
         */
        fun buildDescription(stringBuilder: SpannableStringBuilder, data: StationItem): CharSequence {
            stringBuilder.clear()
            val summary = data.summary
            if (summary != null) {
                stringBuilder.append(summary)
            }
            val status = data.statusText
            if (status != null) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(status)
                if (data.hasData) {
                    // The span starts at length minus status.length, so it covers exactly the
                    // status just appended; it is applied only when hasData is true.
                    stringBuilder.setSpan(StyleSpan(Typeface.BOLD), stringBuilder.length - status.length, stringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            val distance: Float = data.distanceKm
            if (!distance.isNaN()) {
                // distanceKm is scaled by 1000 before formatting under the "distance" unit key.
                val distanceText: String = UnitManager.format("distance", (distance * 1000).toDouble(), true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(distanceText)
            }
            return stringBuilder
        } 
    }
}
