package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.ln

/**
 * Dew point in °C, derived from the temperature and the relative humidity (a fraction, 0.63 for
 * 63%) by the Magnus formula.
 */
class DewPoint(private val temperature: YoNumber, private val humidity: YoNumber) {
    @JvmField
    var value = Float.NaN

    /**
     * The temperature's or the humidity's error, which the dew point is derived from.
     */
    @JvmField
    var error: String? = null

    val isProvided: Boolean
        get() = !value.isNaN()

    fun validate() {
        val t = temperature.value
        val rh = humidity.value
        error = temperature.error ?: humidity.error
        if (t.isNaN() || rh.isNaN() || rh <= 0f) {
            value = Float.NaN
            return
        }
        val gamma = MAGNUS_A * t / (MAGNUS_B + t) + ln(rh)
        value = MAGNUS_B * gamma / (MAGNUS_A - gamma)
    }

    override fun toString(): String = value.toString()

    companion object {
        private const val MAGNUS_A = 17.27f
        private const val MAGNUS_B = 237.7f
    }
}
