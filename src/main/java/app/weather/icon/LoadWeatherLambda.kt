/*
 * Asks the weather of the panel's moment location to load, passing true.
 */
package app.weather.icon

class LoadWeatherLambda internal constructor(private val panel: WeatherStatePanel): Function0<Unit> {
    override fun invoke() {
        panel.getMomentModel().location.weather.loadWeather(true)
    }
}
