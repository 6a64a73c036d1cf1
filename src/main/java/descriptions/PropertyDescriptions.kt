/*
 * Builds the summary texts of two weather settings rows. One is the name of the current-weather
 * provider from WeatherManager; the other is a station summary for the selected location's city
 * from LocationInfoCollection. Each falls back to the translated "Default" when nothing is set.
 */
package descriptions

import android.content.Context
import app.debug2.Localizer
import app.ui.weather.StationTitleFormatter
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/**
 * The built-in descriptions of the weather settings rows: the app's current-weather provider, and
 * the selected location's own weather settings.
 */
class PropertyDescriptions(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun getCurrentProviderSummary(): CharSequence {
        // No provider id for "current" gives "Default"; an id whose name is unknown gives an empty
        // summary instead.
        val providerId = WeatherManager.getProviderId("current") ?: return Localizer.translate("Default")
        return WeatherManager.getProviderName(providerId) ?: ""
    }

    fun getLocationProviderSummary(): CharSequence {
        val locationManager = YoModel.locationManager
        // A selected id that resolves to no city, or a city without info, both lead to "Default".
        val cityId = locationManager.resolveCityIdOrNull(locationManager.selectedId)
        val info = cityId?.let { LocationInfoCollection.get(it) } ?: return Localizer.translate("Default")
        return StationTitleFormatter(info).buildFullSummary()
    }
}
