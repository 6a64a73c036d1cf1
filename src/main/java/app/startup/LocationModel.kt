/*
 * Builds a location and its main moment model, and copies the global debug season and weather into
 * that model. It then turns on weather auto-update and live astronomical tracking at construction.
 * dispose releases the moment model before the location it was built from.
 */
package app.startup

import app.core.BuildConfig
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

open class LocationModel(clientItem: String) {
    val location: Location
    val momentModel: MomentModel

    init {
        this.location = Location(YoModel.locationManager, clientItem)
        this.momentModel = MomentModel(this.location, "main moment model")
        this.momentModel.day.setDebugSeasonId(YoModel.debugSeasonId)
        this.momentModel.weatherController.setDebugWeather(YoModel.debugWeather)

        this.setWeatherAutoUpdate(true)
        this.momentModel.astro.setLiveTracking(true)
    }

    fun dispose() {
        this.momentModel.dispose()
        this.location.dispose()
    }

    fun setWeatherAutoUpdate(enabled: Boolean) {
        var enabled = enabled
        // The build flag overrides any caller's request, so auto-update stays off for both current
        // and forecast weather.
        if (BuildConfig.weatherAutoUpdateDisabled) {
            enabled = false
        }
        val weather = this.location.weather
        weather.current.setAutoUpdate(enabled)
        weather.forecast.setAutoUpdate(enabled)
    }
}
