package yo.lib.mp.model.location

import app.core.Logger
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Logs the record found among the visited geo locations when tracing and passes it on to the
 * callback
 */
class VisitedGeoLocationsRecordCallback internal constructor(private val callback: WeatherCacheRecord.Callback) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            Logger.info("visited geo locations searched, record...\n$record")
        }
        callback.run(record)
    }
}
