package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather providers chosen for the app, kept by [WeatherManager], under "weather".
 */
object WeatherOptions : OptionsNode("weather") {
    override fun doReadJson(json: JsonObject?) {
        WeatherManager.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        WeatherManager.writeJson(parent)
    }
}
