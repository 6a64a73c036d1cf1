package weather

import app.core.TimeUtils
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCache
import java.io.File

/**
 * Deletes the weather cache's files that have outlived their records: forecasts 5 days and the
 * other requests a day after their last write. The user's own weather file stays.
 */
class CachePurgeTask : CoroutineTask(TimeUtils.getGlobalScope()) {
    override fun doRun() {
        val files = File(WeatherManager.weatherCachePath).listFiles() ?: return
        val now = TimeUtils.currentTimeMillis()
        for (file in files) {
            val name = file.name
            if (!name.endsWith(WeatherCache.CACHE_FILE_EXTENSION) || name == WeatherCache.USER_WEATHER_FILE_NAME) continue
            // Cache file names are location_request[_provider].json.
            val expirationMs = if (name.contains("_forecast")) {
                WeatherCache.FORECAST_WEATHER_EXPIRATION_MS
            } else {
                WeatherCache.CURRENT_WEATHER_EXPIRATION_MS
            }
            if (now - file.lastModified() >= expirationMs) file.delete()
        }
    }
}
