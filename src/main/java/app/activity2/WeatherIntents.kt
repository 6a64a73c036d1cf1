/*
 * Builds implicit intents, identified only by action strings, for current and forecast weather
 * settings, the full version offer and landscape picking. Which screen opens depends on which
 * activities declare these actions, and for the offer also the screen category.
 */
package app.activity2

import android.content.Context
import android.content.Intent
import app.services.R

object WeatherIntents {
    @JvmStatic
    fun currentWeatherSettings(locationId: String?): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS")
        // A null locationId is still stored under the key here, unlike forecastWeatherSettings,
        // which leaves the extra out.
        intent.putExtra("extra_location_id", locationId)
        return intent
    }

    @JvmStatic
    fun forecastWeatherSettings(locationId: String?): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS")
        if (locationId != null) {
            intent.putExtra("extra_location_id", locationId)
        }
        return intent
    }

    @JvmStatic
    fun fullVersionOffer(
        context: Context,
        pageIndex: Int,
        saleMode: Boolean,
        reminder: Boolean
    ): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // Exactly one of the two categories is added, based on a boolean resource, so only an
        // activity whose filter declares that category can resolve the intent.
        if (context.resources.getBoolean(R.bool.large_screen)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun pickLandscape(resolvedLocationId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        intent.putExtra("resolvedLocationId", resolvedLocationId)
        // The selection-mode flag is always set to true for this action.
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
