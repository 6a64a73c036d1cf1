package yo.lib.mp.model.location

import app.core.Logger
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Logs the resolved home record when tracing and passes it on to the callback
 */
class ResolvedHomeRecordCallback internal constructor(private val callback: WeatherCacheRecord.Callback) : WeatherCacheRecord.Callback {
    /**
     * Only logs when tracing; the record, including null, is always forwarded unchanged.
     */
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            Logger.info("resolved home, record...\n$record")
        }
        callback.run(record)
    }
}
