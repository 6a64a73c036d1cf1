package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.yodata.YoNumber

/**
 * Visibility in metres: the provider's value ([raw]) or, without it, an estimate from the sky.
 */
class SmartVisibility {
    @JvmField
    val raw = Raw()
    lateinit var sky: WeatherSky

    private var distance = Float.NaN

    /**
     * The provider's visibility, {"value": metres} or {"unlimited": true}.
     */
    class Raw : YoNumber() {
        private var unlimited = false

        fun isUnlimited(): Boolean = unlimited

        fun setUnlimited(value: Boolean) {
            unlimited = value
        }

        override fun clear() {
            super.clear()
            unlimited = false
        }

        override fun reflectJson(json: JsonObject?) {
            super.reflectJson(json)
            unlimited = JsonHelpers.getBooleanOrDefault(json, "unlimited", false)
        }

        override fun toJsonObject(): JsonObject? {
            if (!unlimited) return super.toJsonObject()
            val map = JsonHelpers.toMutableMap(super.toJsonObject() ?: JsonObject(emptyMap()))
            JsonHelpers.putBoolean(map, "unlimited", true)
            return JsonObject(map)
        }

        fun getDistance(): Float = value

        fun setDistance(distance: Float) {
            value = distance
        }

        fun set(ob: Raw) {
            setNumber(ob)
            unlimited = ob.unlimited
        }
    }

    fun clear() {
        raw.clear()
        distance = Float.NaN
    }

    fun validate() {
        distance = when {
            !raw.value.isNaN() -> raw.value
            raw.isUnlimited() -> Float.NaN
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
