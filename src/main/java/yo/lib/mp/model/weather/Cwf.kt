package yo.lib.mp.model.weather

object Cwf {
    const val INTENSITY_UNKNOWN: String = "unknown"
    const val INTENSITY_LIGHT: String = "light"
    const val INTENSITY_REGULAR: String = "regular"
    const val INTENSITY_HEAVY: String = "heavy"
    const val PRECIP_RAIN: String = "rain"
    const val PRECIP_SNOW: String = "snow"
    const val PRECIP_NO: String = "no"
    const val PRECIP_HAIL: String = "hail"
    const val SOURCE_USER: String = "user"
    const val SOURCE_PWS: String = "pws"
    const val CLOUDS_OVERCAST: String = "overcast"
    const val CLOUDS_MOSTLY_CLOUDY: String = "mostlyCloudy"
    const val CLOUDS_PARTLY_CLOUDY: String = "partlyCloudy"
    const val CLOUDS_FAIR: String = "fair"
    const val CLOUDS_CLEAR: String = "clear"

    const val MIST_HAZE: String = "haze"
    const val MIST_FOG: String = "fog"

    /**
     * Visibility (distance) in a mostly cloudy weather
     */
    const val DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M: Int = 4500

    /**
     * Visibility (distance) in an overcast weather
     */
    const val DEFAULT_OVERCAST_VISIBILITY_M: Int = 8000

    /**
     * If visibility is more than this distance, it is considered unlimited
     */
    const val VISIBILITY_UNLIMITED_DISTANCE: Int = 50000

    @JvmStatic
    fun getPrecipPriority(mode: String?): Int {
        // hail and rain rank above any other precipitation mode
        return if (mode == PRECIP_HAIL || mode == PRECIP_RAIN) 2 else 1
    }

    /**
     * Thunderstorm outranks any precipitation: 3, then hail or rain 2, everything else including
     * snow 1.
     */
    private fun getPriority(w: MomentWeather): Int {
        if (w.sky.thunderstorm.have()) {
            return 3
        }
        return getPrecipPriority(w.sky.precipitation.mode)
    }

    /**
     * Chooses the best weather interval
     */
    @JvmStatic
    fun pickWeatherIntervalByPriorityAndIntensity(intervals: List<WeatherInterval>): WeatherInterval {
        // Fails fast on an empty list, since there is no interval to return; a single interval is
        // returned as is.
        check(!intervals.isEmpty()) { "List empty" }
        if (intervals.size == 1) return intervals[0]

        /*
        The algorithm is very simple -- search for the weather with the highest priority.
         Priorities are the following:
             thunderstorm - 3
             rain or hail - 2
             all other - 1
        */
        var result = intervals[intervals.size - 1]
        // Starts from the last interval, so on equal priority with no precipitation the last
        // interval wins; a higher-priority interval replaces it.
        for (interval in intervals) {
            if (result === interval) continue
            val priority1 = getPriority(result.weather)
            val priority2 = getPriority(interval.weather)
            // Tests the current result's precipitation only; when the result has none, equal
            // priorities leave it in place whatever the other interval holds.
            val isRainOrSnow = (result.weather.sky.precipitation.isRain || result.weather.sky.precipitation.isSnow
                    || result.weather.sky.precipitation.isHail)
            // Equal priority plus precipitation lets intensity break the tie, so a heavy snow
            // interval can replace a light snow one at priority 1.
            if (priority2 == priority1 && isRainOrSnow) {
                val compare = WeatherUtil.compareIntensity(
                    result.weather.sky.precipitation.intensity,
                    interval.weather.sky.precipitation.intensity
                )
                if (compare < 0) {
                    // equal priorities, the precipitation intensity comparison decides
                    result = interval
                }
            }
            if (priority2 > priority1) {
                result = interval
            }
        }
        return result
    }
}
