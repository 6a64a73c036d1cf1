package yo.lib.mp.model.location.weather

/**
 * Which parts of a [LocationWeather] changed since its last apply().
 */
class LocationWeatherDelta {
    /**
     * The weather changed as a whole.
     */
    @JvmField
    var all = false
    @JvmField
    var current = false
    @JvmField
    var forecast = false

    override fun toString(): String {
        return "all=$all, current=$current, forecast=$forecast"
    }
}
