package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoNumber

/**
 * Visibility in metres: the provider's value ([raw]) or, without it, an estimate from the sky.
 */
class SmartVisibility {
    @JvmField
    val raw = Raw()
    lateinit var sky: WeatherSky

    private var isUnlimited = false
    private var distance = Float.NaN

    class Raw : YoNumber() {
        fun getDistance(): Float = value

        fun setDistance(distance: Float) {
            value = distance
        }

        fun set(ob: Raw) {
            setNumber(ob)
        }
    }

    fun setUnlimited(value: Boolean) {
        isUnlimited = value
    }

    fun clear() {
        raw.clear()
        isUnlimited = false
        distance = Float.NaN
    }

    fun validate() {
        distance = when {
            !raw.value.isNaN() -> raw.value
            isUnlimited -> Float.NaN
            sky.mist.type != null -> MIST_DISTANCE
            sky.precipitation.intensity == "heavy" -> HEAVY_PRECIPITATION_DISTANCE
            else -> Float.NaN
        }
    }

    /**
     * NaN when the visibility is unlimited or unknown.
     */
    fun resolveDistance(): Float = distance

    companion object {
        private const val MIST_DISTANCE = 1000f
        private const val HEAVY_PRECIPITATION_DISTANCE = 2000f
    }
}
