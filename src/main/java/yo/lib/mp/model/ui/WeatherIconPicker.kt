/*
 * Turns a MomentWeather into a weather icon constant in two steps. pickWeatherId reduces the
 * weather to a string id by checking conditions in priority order. convertForDayTime maps that id
 * and a night flag to a WeatherIcon value, and pickForDayTime chains the two steps. The class
 * keeps no state, and dispose does nothing.
 */
package yo.lib.mp.model.ui

import app.core.Logger
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconPicker() {
    fun dispose() {}

    /**
     * A null id returns -1, which is distinct from UNSUPPORTED. Only the four cloud-cover ids have
     * night variants, and any unknown id falls through to UNSUPPORTED.
     */
    fun convertForDayTime(weatherId: String?, isNight: Boolean): Int {
        if (weatherId == null) {
            return -1
        }
        return when (weatherId) {
            "clear" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
            "fair" -> if (isNight) WeatherIcon.FAIR_NIGHT else WeatherIcon.FAIR
            "partlyCloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
            "mostlyCloudy" -> if (isNight) WeatherIcon.MOSTLY_CLOUDY_NIGHT else WeatherIcon.MOSTLY_CLOUDY
            "cloudy" -> WeatherIcon.OVERCAST
            "mist" -> WeatherIcon.FOG
            "thickMist" -> WeatherIcon.THICK_MIST
            "thunderstorm" -> WeatherIcon.THUNDERSTORM
            "lightRain" -> WeatherIcon.LIGHT_RAIN
            "rain" -> WeatherIcon.RAIN
            "heavyRain" -> WeatherIcon.HEAVY_RAIN
            "lightSnow" -> WeatherIcon.LIGHT_SNOW
            "snow" -> WeatherIcon.SNOW
            "heavySnow" -> WeatherIcon.HEAVY_SNOW
            "unsupported" -> WeatherIcon.UNSUPPORTED
            else -> WeatherIcon.UNSUPPORTED
        }
    }

    /**
     * Returns null when there is no weather.
     */
    fun pickWeatherId(weather: MomentWeather?): String? {
        // The checks run in a fixed priority: thunderstorm first, then rain or hail, then snow,
        // then a mist type, then low visibility, and finally cloud cover. A stronger condition
        // therefore hides the weaker ones, so a thunderstorm with rain yields "thunderstorm".
        if (weather == null || !weather.have) return null
        val sky = weather.sky
        val clouds = sky.clouds.value
        val precip = sky.precipitation
        val precipMode = precip.mode
        val mistType = sky.mist.type
        val thunderstorm = sky.thunderstorm
        if (thunderstorm.have()) {
            return "thunderstorm"
        }

        val precipIntensity = precip.intensity

        val p = precipMode
        // Hail is treated the same as rain. Intensities "regular" and "unknown" both give the
        // plain id; any other intensity gives "unsupported", and a null intensity is also logged.
        if (p == "rain" || p == "hail") {
            when (precipIntensity) {
                "light" -> return "lightRain"
                "regular",
                "unknown",
                -> return "rain"
                "heavy" -> return "heavyRain"
            }
            if (precipIntensity == null) {
                Logger.info("SkyBitmapPicker, rain intensity missing")
            }
            return "unsupported"
        } else if (p == "snow") {
            when (precipIntensity) {
                "light" -> return "lightSnow"
                "regular",
                "unknown",
                -> return "snow"
                "heavy" -> return "heavySnow"
            }
            if (precipIntensity == null) {
                Logger.info("SkyBitmapPicker, rain intensity missing")
            }
            return "unsupported"
        }

        val mist: Boolean = mistType != null
        if (mist) {
            return "mist"
        }
        // A NaN distance skips this check. For example, 800 m returns "thickMist", while 1000 m
        // falls through to the checks below.
        val visibilityM = weather.visibility.raw.getDistance()
        if (!visibilityM.isNaN()) {
            if (visibilityM < 1000) {
                return "thickMist"
            }
        }
        val precipMode1 = precipMode
        // Any precipitation mode other than null or "no" that reaches this point returns
        // "unsupported" and is not judged by its clouds.
        if (precipMode1 != null && precipMode1 != "no") {
            Logger.severe("WeatherIconPicker, precipMode missing")
            return "unsupported"
        }
        if ("clear" == clouds) {
            return "clear"
        } else if ("fair" == clouds) {
            return "fair"
        } else if ("partlyCloudy" == clouds) {
            return "partlyCloudy"
        } else if ("mostlyCloudy" == clouds) {
            return "mostlyCloudy"
        } else if ("overcast" == clouds) {
            // The cloud value "overcast" becomes the id "cloudy", which convertForDayTime then
            // maps to WeatherIcon.OVERCAST.
            return "cloudy"
        }
        return "unsupported"
    }

    /**
     * Missing weather, or weather whose have flag is false, gives -1 through the null id.
     */
    fun pickForDayTime(weather: MomentWeather?, isNight: Boolean): Int {
        val weatherId = pickWeatherId(weather)
        return convertForDayTime(weatherId, isNight)
    }

    companion object {
        const val INDEX_LOCK: Int = 22
    }
}
