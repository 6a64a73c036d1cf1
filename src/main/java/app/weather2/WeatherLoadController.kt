/*
 * Loads current weather for locations on demand and reads results back from the weather cache.
 * loadWeather stores a WeatherLoadTask under the location id and adds it to a shared
 * ConcurrencyLimitedTask created with 3. When a task finishes, locationChangedSignal is dispatched
 * for its id, but only while the id is still tracked. getWeather, hasLoadError and isLoading
 * combine the cache with the task map, and removeFinishedTasks prunes that map. getWeather,
 * hasLoadError, isLoading, cancelLoad and loadWeather first call GeoUtils.flushWorker.
 */
package app.weather2

import app.core.BuildConfig
import app.core.Logger
import geo.SunPositionCalculator
import app.core.TimeUtils
import app.util.GeoUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.task.ConcurrencyLimitedTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherLoadController {
    private val locationManager: LocationManager
        get() = YoModel.locationManager

    val locationChangedSignal = Signal<String>(false)
    /**
     * Entries stay after their task finishes so status queries can see the result;
     * removeFinishedTasks, cancelLoad or dispose removes them.
     */
    private val loadingTasks = HashMap<String, WeatherLoadTask>()
    private val iconPicker = WeatherIconPicker()
    private val nightCalculator by lazy { SunPositionCalculator() }
    /**
     * Non-null while a queue runs; queueFinishedListener clears it so the next load starts a fresh
     * queue.
     */
    private var loadQueue: ConcurrencyLimitedTask? = null


    /**
     * Detaches the listeners and forgets the tasks, so tasks still running no longer dispatch
     * locationChangedSignal.
     */
    fun dispose() {
        this.locationChangedSignal.removeAll()
        for ((k, v) in loadingTasks) {
            v.onFinishSignal.removeFunction(taskFinishedListener)
        }
        loadingTasks.clear()
        loadQueue?.let {
            it.onFinishSignal.removeFunction(queueFinishedListener)
        }
        loadQueue = null
    }

    private fun getCachedRecord(locationId: String): WeatherCacheRecord? {
        val request = locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.getCache().getRecord(request, false)
    }

    fun getWeather(locationId: String): Weather? {
        GeoUtils.flushWorker()
        val record = getCachedRecord(locationId)
        // Returns null when there is no cached record or its weather isn't loaded yet; it also
        // returns null below when the location info is unknown.
        if (record == null || !record.isWeatherLoaded) {
            return null
        }
        record as CurrentWeatherRecord
        val weather = record.weather
        val temp = WeatherUtil.formatTemperature(weather, false)
        // Night is judged at the current GMT time for the location's earth position.
        val isNight = isNight(TimeUtils.nowGmt(), LocationInfoCollection.getOrNull(locationId) ?: return null)
        val iconIndex = iconPicker.pickForDayTime(weather, isNight)
        return Weather(temp, iconIndex, record.isUpdated())
    }

    private fun isNight(forecastTime: Long, item: LocationInfo): Boolean {
        nightCalculator.setTime(forecastTime)
        val sun = nightCalculator.getSunPosition(item.earthPosition)
        // A negative sun elevation, meaning the sun is below the horizon, counts as night.
        return sun.elevation < 0
    }

    fun hasLoadError(locationId: String): Boolean {
        GeoUtils.flushWorker()
        // With no tracked task, no error is reported even if the cache holds one. A finished,
        // failed task is an error; otherwise a cached record with an error or without loaded
        // weather counts as one.
        val task = loadingTasks[locationId] ?: return false
        if (task.isFinished() && !task.isSuccess()) {
            return true
        }
        val record = getCachedRecord(locationId) ?: return false
        return record.error != null || !record.isWeatherLoaded
    }

    fun isLoading(locationId: String): Boolean {
        GeoUtils.flushWorker()
        val task = loadingTasks[locationId] ?: return false
        return !task.isFinished()
    }

    fun cancelLoad(locationId: String) {
        GeoUtils.flushWorker()
        val task = loadingTasks[locationId] ?: return
        task.onFinishSignal.removeFunction(this.taskFinishedListener)
        loadingTasks.remove(locationId)
    }

    fun loadWeather(locationId: String) {
        GeoUtils.flushWorker()
        // Debug builds throw on a duplicate load for the same id; release builds just ignore it.
        if (BuildConfig.isDebug && loadingTasks.containsKey(locationId)) {
            throw IllegalStateException("Already loaded")
        }
        if (loadingTasks.containsKey(locationId)) {
            return
        }
        Logger.debug("WeatherLoadController", "loadWeather: $locationId")
        val request = locationManager.createWeatherRequest(locationId, "current").apply {
            // The request is marked manual and tagged with a client item before the task is built.
            this.manual = true
            this.clientItem = "favoriteLocations"
        }
        val weatherTask = WeatherLoadTask(request).also { it.onFinishSignal.addFunctionOnce(this.taskFinishedListener)}
        loadingTasks[locationId] = weatherTask
        // Reuses the running queue; only a newly created queue gets the finish listener and is
        // started.
        val queue = loadQueue ?: ConcurrencyLimitedTask(3)
        queue.addTask(weatherTask)
        if (loadQueue == null) {
            queue.onFinishSignal.addFunction(queueFinishedListener)
            loadQueue = queue
            queue.start()
        }
    }

    fun removeFinishedTasks() {
        val iterator = loadingTasks.iterator()

        // Unfinished tasks stay and finished ones with an error are dropped. Of the remaining
        // finished tasks, only those whose cached record is updated are kept.
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val locationId = entry.key
            val task = entry.value
            if (!task.isFinished()) {
                continue
            }
            if (hasLoadError(locationId)) {
                iterator.remove()
                continue
            }
            val record = getCachedRecord(locationId)
            if (record != null && record.isUpdated()) {
                continue
            }
            iterator.remove()
        }
    }

    private val queueFinishedListener: (Event2) -> Unit = {
        loadQueue = null
    }

    private val taskFinishedListener = fun(e: Event2) {
        // Only a TaskEvent carrying a task is expected here; anything else throws.
        if (e !is TaskEvent) throw IllegalStateException("Check failed.")
        val task = e.task ?: throw IllegalStateException("Required value was null.")
        notifyLocationUpdated(task as WeatherLoadTask)
    }

    private fun notifyLocationUpdated(task: WeatherLoadTask) {
        GeoUtils.flushWorker()
        val locationId = task.request.locationId
        val successful = task.isSuccess()
        // A cancelled or disposed load is no longer in the map, so no signal is sent for it.
        if (!loadingTasks.contains(locationId)) {
            return
        }
        locationChangedSignal.dispatch(locationId)
    }
}
