/*
 * Holds one selectable weather type for the list, with its description text and its icon for day
 * or night.
 */
package app.weather.list

import weatherui.ReportWeatherIcons
import yo.lib.mp.model.weather.UserWeather

class WeatherTypeItem(val id: String) {
    var isSelected: Boolean = false
    /**
     * Stays -1 until updateIconForDay is called, and the holder passes it to the view as it is.
     */
    var iconResId: Int = -1
        private set
    /**
     * -1 means no highlighted icon, so a selected row keeps iconResId.
     */
    var highlightedIconResId: Int = -1

    val description: String
        get() = UserWeather.getDescriptionForId(id)
            ?: throw IllegalStateException("Required value was null.")

    fun updateIconForDay(isDay: Boolean) {
        // The day flag only changes the icon for clear and partly cloudy; an unknown id throws.
        iconResId = iconResIdFor(id, isDay)
    }

    companion object {
        private fun iconResIdFor(id: String, day: Boolean): Int {
            val controller = ReportWeatherIcons
            return when (id) {
                "clear" -> if (day) controller.iconClearDay else controller.iconClearNight
                "partlyCloudy" -> if (day) controller.iconPartlyCloudyDay else controller.iconPartlyCloudyNight
                "overcast" -> controller.iconOvercast
                "rain" -> controller.iconRain
                "thunderstorm" -> controller.iconThunderstorm
                "snow" -> controller.iconSnow
                else -> throw IllegalStateException("Unknown type $id")
            }
        }
    }
}
