/*
 * Holds one weather time span: start and end times, a MomentWeather snapshot, request id and
 * update time. The next field links to a following interval, forming a chain. toString prints this
 * span and, one level deep, the next one.
 */
package yo.lib.mp.model.weather

import app.core.TimeUtils
import app.util.StringUtils

class WeatherInterval() {
    @JvmField
    var requestId: String? = null
    @JvmField
    var updateTime: Long = 0
    var weather = MomentWeather()
        private set
    var start: Long = 0
    var end: Long = 0
    @JvmField
    var next: WeatherInterval? = null

    /**
     * The copy shares the source's weather object and next reference. requestId and updateTime
     * keep their defaults.
     */
    constructor(source: WeatherInterval) : this() {
        start = source.start
        end = source.end
        next = source.next
        weather = source.weather
    }

    override fun toString(): String {
        var result = toStringShallow()
        val next = next
        if (next != null) {
            // Only the immediate next interval is printed, because toStringShallow does not follow
            // next.
            result += "\nnext...\n" + StringUtils.indent(next.toStringShallow())
        }
        return result
    }

    fun toStringShallow(): String {
        return "start=" + TimeUtils.formatTime(start) + "\nend=" +
                TimeUtils.formatTime(end) + "\nweather...\n" + StringUtils.indent(weather.toString())
    }

    fun dispose() {

    }
}
