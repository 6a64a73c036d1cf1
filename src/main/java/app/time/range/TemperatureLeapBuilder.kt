package app.time.range

import app.core.TimeUtils
import app.debug2.Localizer
import units.AspectOptions
import units.UnitManager
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.roundToInt

/**
 * Builds the notification's [TemperatureLeap] from the interval that the check found: its start is
 * tomorrow's time and temperature, its end the same time today.
 */
class TemperatureLeapBuilder {
    private var interval: IntervalValue? = null
    private var title = ""
    private var timeZone = 0f

    fun setInterval(value: IntervalValue?) {
        interval = value
    }

    fun setTitle(value: String) {
        title = value
    }

    fun setTimeZone(value: Float) {
        timeZone = value
    }

    fun build(): TemperatureLeap {
        val interval = checkNotNull(interval) { "interval is not set" }
        val tomorrow = interval.startValue
        // the change as the two temperatures show, in the user's unit
        val unitId = UnitManager.getUnitSystem().getUnit("temperature")
        val delta = AspectOptions.instance.convert("temperature", unitId, tomorrow.toDouble()).roundToInt() -
            AspectOptions.instance.convert("temperature", unitId, interval.endValue.toDouble()).roundToInt()
        val isWarming = delta > 0
        val localTime = TimeUtils.gmtToLocal(interval.startTime, timeZone)
        val sign = if (isWarming) "+" else "-"
        val text = Localizer.translate("Tomorrow") + " " + WeatherUtil.formatTemperature(tomorrow, true, false) +
            " (" + sign + kotlin.math.abs(delta) + "°)"
        return TemperatureLeap(
            title,
            text,
            R.drawable.ic_temperature_leap,
            if (isWarming) WARMING_COLOR else COOLING_COLOR,
            interval.startTime,
            TimeUtils.formatTime(localTime)
        )
    }

    companion object {
        private const val WARMING_COLOR = -0x1ac6c7 // 0xFFE53939, red
        private const val COOLING_COLOR = -0xe1771b // 0xFF1E88E5, blue
    }
}
