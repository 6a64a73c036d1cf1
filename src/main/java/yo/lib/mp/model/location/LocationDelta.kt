package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

/**
 * What changed in a [Location] since its last apply().
 */
class LocationDelta {
    @JvmField
    var all = false

    /**
     * Another location was selected.
     */
    @JvmField
    var switched = false

    /**
     * The home location changed while "#home" is selected.
     */
    @JvmField
    var home = false

    /**
     * The selected location's info changed.
     */
    @JvmField
    var info = false

    @JvmField
    var weather: LocationWeatherDelta? = null

    override fun toString(): String {
        return "all=$all, switched=$switched, home=$home, info=$info, weather=$weather"
    }
}
