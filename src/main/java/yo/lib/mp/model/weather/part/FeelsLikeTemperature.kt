package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.pow

/**
 * The temperature as felt, in °C: the provider's own value when it gives one ([customValue]), else
 * the wind chill in cold wind, the heat index in humid heat, or the temperature itself.
 */
class FeelsLikeTemperature(private val temperature: YoNumber, private val humidity: YoNumber, private val wind: Wind) {
    @JvmField
    val customValue = YoNumber()
    @JvmField
    var value = Float.NaN

    /**
     * The error of the value it comes from: the provider's own, else the temperature's.
     */
    @JvmField
    var error: String? = null

    val isProvided: Boolean
        get() = !value.isNaN()

    fun clear() {
        customValue.clear()
        value = Float.NaN
        error = null
    }

    fun setContent(ob: FeelsLikeTemperature) {
        customValue.setNumber(ob.customValue)
        value = ob.value
        error = ob.error
    }

    fun validate() {
        if (!customValue.value.isNaN()) {
            value = customValue.value
            error = customValue.error
            return
        }
        error = temperature.error
        val t = temperature.value
        if (t.isNaN()) {
            value = Float.NaN
            return
        }
        val speedKmh = wind.speed.value * 3.6f
        val rh = humidity.value
        value = when {
            t <= 10f && !speedKmh.isNaN() && speedKmh > 4.8f -> {
                val v = speedKmh.pow(0.16f)
                13.12f + 0.6215f * t - 11.37f * v + 0.3965f * t * v
            }
            t >= 27f && !rh.isNaN() -> heatIndex(t, rh * 100f)
            else -> t
        }
    }

    /**
     * Rothfusz regression, computed in °F and humidity in %.
     */
    private fun heatIndex(t: Float, rh: Float): Float {
        val f = t * 9f / 5f + 32f
        val hi = -42.379f + 2.04901523f * f + 10.14333127f * rh - 0.22475541f * f * rh -
                0.00683783f * f * f - 0.05481717f * rh * rh + 0.00122874f * f * f * rh +
                0.00085282f * f * rh * rh - 0.00000199f * f * f * rh * rh
        return (hi - 32f) * 5f / 9f
    }

    override fun toString(): String = value.toString()
}
