package yo.lib.mp.model.location.weather

import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Receives the best transient record for a geo location's current weather; without one, the
 * task's own request is read from the cache.
 */
internal class CurrentTransientRecordCallback(
    private val cache: WeatherCache,
    private val task: CurrentWeather.CacheRecordTask,
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (record != null) {
            task.mainRecordReady(record)
            return
        }
        cache.asyncRequestRecord(task.request) { task.mainRecordReady(it) }
    }
}
