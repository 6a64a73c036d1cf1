/*
 * Reads the cached user weather JSON and passes the parsed object to
 * WeatherManager.userWeather.readJson, with isNoFileOk set.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDiskLoadTask
import yo.lib.mp.model.weather.WeatherManager

class UserWeatherDiskLoadTask : JsonDiskLoadTask("cache://weather/user_weather.json") {
    init {
        isNoFileOk = true
    }

    override fun doWorkerJsonReady(json: JsonObject) {
        WeatherManager.userWeather.readJson(json)
    }
}
