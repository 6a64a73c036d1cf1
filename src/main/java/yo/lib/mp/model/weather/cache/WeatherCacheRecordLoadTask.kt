/*
 * Finds the weather cache record for one request, first in the in-memory cache and otherwise from
 * a JSON file on disk. A record loaded from disk is stored back into the memory cache. The
 * constructor's lookup decides through doNeed whether the task has any work, and doStart repeats
 * the lookup before reading the file.
 */
package yo.lib.mp.model.weather.cache

import app.core.ThreadUtils
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Loads a weather cache record from disk when it is not in the memory cache.
 */
class WeatherCacheRecordLoadTask(
        val request: WeatherRequest
) : Task2() {

    var record: WeatherCacheRecord? = null
        private set

    init {
        threadController = ThreadUtils.getThreadController()
        name = "WeatherLoadFromCacheTask, request=" + request.requestId
        label = "Updating weather"
        record = WeatherManager.getCache().getRecord(request, false)
    }

    override fun doNeed(): Boolean {
        return record == null
    }

    override fun doStart() {
        val cache = WeatherManager.getCache()
        // Rechecked at start, so a record cached since construction is used without disk access.
        record = cache.getRecord(request, false)
        if (record != null) {
            done()
            return
        }
        val fileName = WeatherCache.createCacheFileName(request.locationId, request.requestId, request.resolveProviderId())
        val url = "cache://weather/$fileName"
        val loadTask = JsonDiskLoadTask(url)
        // A missing file is not an error: the load finishes with null JSON and record stays null.
        loadTask.isNoFileOk = true
        loadTask.onFinishSignal.add {
            val json = loadTask.mpJson
            if (json == null) {
                onRecordTaskFinish()
                return@add
            }

            // The record type comes from the request, and the parsed record goes into the memory
            // cache before the task finishes.
            val record = buildCacheRecord(request)
            record.readJson(json)
            cache.putRecord(record)
            this@WeatherCacheRecordLoadTask.record = record
            onRecordTaskFinish()
        }
        loadTask.start()
    }

    internal fun onRecordTaskFinish() {
        // A cancelled task finishes without calling done.
        if (isCancelled) return
        done()
    }

    companion object {
        fun buildCacheRecord(request: WeatherRequest): WeatherCacheRecord {
            val locationId = request.locationId
            val requestId = request.requestId
            val providerId = request.resolveProviderId()
            // nowcasting reuses ForecastWeatherRecord, and any other id throws.
            return when (request.requestId) {
                "current" -> CurrentWeatherRecord(locationId, requestId, providerId)
                "forecast" -> ForecastWeatherRecord(locationId, requestId, providerId)
                "nowcasting" -> ForecastWeatherRecord(locationId, requestId, providerId)
                else -> throw IllegalArgumentException("Unknown request id " + request.requestId)
            }
        }
    }
}
