package yo.lib.mp.model.location.weather

/**
 * Which parts of a [LocationWeather] changed since its last apply().
 */
class LocationWeatherDelta {
    @JvmField
    var current = false
    @JvmField
    var forecast = false

    override fun toString(): String {
        return "current=$current, forecast=$forecast"
    }
}
