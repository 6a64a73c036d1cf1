/*
 * Loads current weather, then reposts itself to the background thread every five seconds, with no
 * stop condition here.
 */
package app.startup

import app.core.TimeUtils
import yo.lib.mp.model.location.weather.LocationWeather

class WeatherLoadRunnable(
    private val weather: LocationWeather,
    private val window: AppWindow
) : Runnable {
    override fun run() {
        this.weather.current.loadWeather(true)
        // Reload again in 5 seconds
        TimeUtils.getBackgroundThread().postDelayed({ run() }, 5000L)
    }
}
