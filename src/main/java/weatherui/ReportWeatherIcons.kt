package weatherui

import app.weather.WeatherIconBinder
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The icons of the weather types a user can report: the weather icon drawables (see
 * [WeatherIconBinder]) of the matching [WeatherIcon].
 */
object ReportWeatherIcons {
    val iconClearDay: Int = WeatherIconBinder.baseIndex + WeatherIcon.CLEAR
    val iconClearNight: Int = WeatherIconBinder.baseIndex + WeatherIcon.CLEAR_NIGHT
    val iconPartlyCloudyDay: Int = WeatherIconBinder.baseIndex + WeatherIcon.PARTLY_CLOUDY
    val iconPartlyCloudyNight: Int = WeatherIconBinder.baseIndex + WeatherIcon.PARTLY_CLOUDY_NIGHT
    val iconOvercast: Int = WeatherIconBinder.baseIndex + WeatherIcon.OVERCAST
    val iconRain: Int = WeatherIconBinder.baseIndex + WeatherIcon.RAIN
    val iconThunderstorm: Int = WeatherIconBinder.baseIndex + WeatherIcon.THUNDERSTORM
    val iconSnow: Int = WeatherIconBinder.baseIndex + WeatherIcon.SNOW
}
