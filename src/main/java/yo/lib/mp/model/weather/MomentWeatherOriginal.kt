package yo.lib.mp.model.weather

import rs.lib.mp.RsError

/**
 * What a substituted [MomentWeather] stood on before: the source it came from, its error, expiry and
 * update time.
 */
class MomentWeatherOriginal {
    @JvmField
    var source: String? = null
    @JvmField
    var error: RsError? = null
    @JvmField
    var isExpired = false
    @JvmField
    var updateTime = 0L

    fun clear() {
        source = null
        error = null
        isExpired = false
        updateTime = 0L
    }

    fun clone(): Any {
        val result = MomentWeatherOriginal()
        result.source = source
        result.error = error
        result.isExpired = isExpired
        result.updateTime = updateTime
        return result
    }
}
