package yo.lib.mp.model.location.moment

import app.core.TimeUtils
import yo.lib.mp.model.weather.MomentWeather

/**
 * Picks the weather of a [MomentModel]'s moment: the debug weather when one is set, else the
 * current weather while the moment is live or has no forecast interval, else the forecast
 * interval's weather.
 */
class MomentWeatherController(private val model: MomentModel) {
    private var debugWeather: MomentWeather? = null

    /**
     * How many days from today the forecast may show (a free licence's limit), or -1 for all.
     */
    private var limitedDaysCount = -1

    fun setLimitedDaysCount(days: Int) {
        if (limitedDaysCount == days) return
        limitedDaysCount = days
        invalidate()
        model.apply()
    }

    fun getDebugWeather(): MomentWeather? = debugWeather

    fun setDebugWeather(value: MomentWeather?) {
        if (debugWeather === value) return
        debugWeather = value
        invalidate()
    }

    /**
     * Picks the weather again on the next apply().
     */
    fun invalidate() {
        model.requestDelta().weather = true
    }

    internal fun update() {
        val source = debugWeather ?: findWeather()
        if (source == null) {
            model.weather.clear()
        } else {
            model.weather.setContent(source)
        }
        model.weather.apply()
    }

    private fun findWeather(): MomentWeather? {
        val weather = model.location.weather
        val moment = model.moment
        if (moment.isLive()) return weather.current.weather
        if (limitedDaysCount >= 0 && TimeUtils.deltaDays(moment.getLocalTime(), TimeUtils.localNow(moment.getTimeZone())) >= limitedDaysCount) {
            return weather.current.weather
        }
        val interval = weather.forecast.findForecastIntervalForGmt(moment.getGmt())
        return interval?.weather ?: weather.current.weather
    }
}
