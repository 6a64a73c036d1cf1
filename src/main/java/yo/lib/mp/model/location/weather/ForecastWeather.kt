/*
 * Holds a location's forecast intervals and refreshes them from the weather cache. WeatherManager
 * events arrive on the background thread: a cache change or provider change builds a request with
 * createRequest, and updateWeather runs a CacheRecordsTask that reads the "forecast" record from
 * the cache, or from the debug JSON. A successful task is posted as a CacheRecordsReadyAction to
 * the location's thread, where cacheRecordsReady replaces the intervals and dispatches onChange.
 * The background thread owns weatherUpdateTask and the listeners, the location's thread owns the
 * intervals, and isDisposed is checked on both before any handover.
 */
package yo.lib.mp.model.location.weather

import app.core.CrashReporter
import app.debug2.Localizer
import app.time.DateRange
import app.core.ThreadUtils as Threads
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

/**
 * The forecast of a [Location]: the intervals of its "forecast" weather record, kept up to date
 * from the weather cache and by the auto updater, the way [CurrentWeather] keeps the current one.
 */
class ForecastWeather(private val location: Location) {
    /**
     * Dispatched only by cacheRecordsReady, on the location's thread, after the intervals and link
     * have been replaced.
     */
    @JvmField
    var onChange = Signal<Event2>()
    /**
     * Re-dispatches a WeatherManager load task only when it matches this location's main id, the
     * "forecast" request and the provider selected for it.
     */
    @JvmField
    var onNewTask = Signal<Event2>()

    /**
     * The location's thread, checked by cacheRecordsReady, setAutoUpdate and dispose.
     */
    private val threadController: ThreadController = location.threadController

    /**
     * The forecast intervals, in time order.
     */
    var forecastIntervals: List<WeatherInterval> = ArrayList()
        /**
         * Only cacheRecordsReady assigns it, replacing the whole list, so readers never see a list
         * that is partly updated.
         */
        private set

    private var weatherLink: WeatherLink? = null
    private var lastResponseLongtermProviderId: String? = null
    private var mainProviderId: String? = null
    private var downloadDelay = 0L
    private var isAutoUpdate = false
    /**
     * The latest cache read, touched only on the background thread; onWeatherUpdateFinish clears
     * it.
     */
    private var weatherUpdateTask: CacheRecordsTask? = null

    /**
     * When the long term forecast was downloaded, GMT.
     */
    @JvmField
    var downloadLongtermGmt = 0L

    /**
     * Debug weather JSON; when set, it replaces the cached record on the next update.
     */
    private var debugJson: JsonObject? = null

    val autoUpdater: WeatherUpdater
    /**
     * Set by dispose on the location's thread and read on the background thread by the event
     * handlers, the running task and CacheRecordsReadyAction.
     */
    internal var isDisposed = false

    private val onWeatherLoadTaskLaunch = EventListener<Event2> { weatherLoadTaskLaunch(it) }
    private val onWeatherChange = EventListener<Event2> { weatherChange(it) }
    private val onGlobalProviderChange = EventListener<Event2> { globalProviderChange() }

    init {
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "forecast/${location.name}"
        // The handlers check that they run on the background thread, so they are registered there;
        // dispose removes them there too.
        Threads.backgroundThread.execute {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onGlobalProviderChange)
        }
    }

    fun getWeatherLink(): WeatherLink? = weatherLink

    fun getLastResponseLongtermProviderId(): String? = lastResponseLongtermProviderId

    fun setDebugJson(json: JsonObject?) {
        debugJson = json
        // Starts no read itself; CacheRecordsTask.doStart picks up the JSON on the next
        // updateWeather.
        location.delta.all = true
    }

    /**
     * Index of the interval that holds [gmt], -1 when no interval does.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        val intervals = forecastIntervals
        for (i in intervals.indices) {
            val interval = intervals[i]
            // Intervals are half-open: with [0, 3600000) and [3600000, 7200000), gmt 3600000 gives
            // index 1. If intervals overlap, the first match wins.
            if (gmt >= interval.start && gmt < interval.end) return i
        }
        return -1
    }

    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        val index = findForecastPointIndexForGmt(gmt)
        return if (index == -1) null else forecastIntervals[index]
    }

    /**
     * The intervals that overlap [start, end).
     */
    fun findForecastIntervals(start: Long, end: Long): List<WeatherInterval> {
        // Also half-open: an interval [10, 20) does not overlap [20, 30), because 20 > 20 is
        // false.
        return forecastIntervals.filter { it.start < end && it.end > start }
    }

    /**
     * From the start of the first interval to the end of the last one, null without intervals.
     */
    fun getLongTermGmtRange(): DateRange? {
        val intervals = forecastIntervals
        if (intervals.isEmpty()) return null
        // Relies on the list being in time order.
        return DateRange(intervals.first().start, intervals.last().end)
    }

    /**
     * Start of today at the location, local time; 0 without location info.
     */
    fun createTodayDate(): Long {
        val info = location.info ?: return 0L
        val time = info.time
        // Rounds down to a whole day: a time of 129600000 (1.5 days) gives 86400000.
        return time - time % DAY_MS
    }

    /**
     * How many days, today included, the forecast reaches at the location.
     */
    fun findForecastDayCount(): Int {
        val intervals = forecastIntervals
        val info = location.info
        if (intervals.isEmpty() || info == null) return 0
        // Turns the time zone's hours into milliseconds, so a zone of 2 adds 7200000 to the last
        // interval's end.
        val lastLocal = intervals.last().end + (info.timeZone * 3600000L).toLong()
        val days = (lastLocal - createTodayDate() + DAY_MS - 1) / DAY_MS
        return if (days < 0) 0 else days.toInt()
    }

    /**
     * Called on the location's thread with the records the [CacheRecordsTask] found.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        threadController.checkThread()
        val record = task.record
        // With no record, the intervals and link are cleared, but the provider id and download
        // time keep their last values.
        if (record == null) {
            forecastIntervals = ArrayList()
            weatherLink = null
        } else {
            forecastIntervals = record.intervals
            weatherLink = record.link
            // Prefers the provider the record names as its source over the provider of the record
            // itself.
            lastResponseLongtermProviderId = record.sourceProviderId ?: record.providerId
            downloadLongtermGmt = record.getDownloadTimeAsDate()
        }
        onChange.dispatch(Event(Event2.changeType(), Any()))
    }

    private fun globalProviderChange() {
        Threads.backgroundThread.checkThread()
        // createRequest throws without a main id, so nothing is done then. Otherwise the cache is
        // read again, a non-manual load is started and the auto updater gets the new request.
        if (location.mainId == null) return
        val request = createRequest()
        updateWeather(request)
        loadWeather(false)
        autoUpdater.setRequest(request)
    }

    private fun updateWeather(request: WeatherRequest) {
        Threads.backgroundThread.checkThread()
        val oldTask = weatherUpdateTask
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        // The old task is cancelled only once the new one starts, after LocationWeather has been
        // told about the new task.
        task.onStartSignal.addOnceListener {
            location.weather.weatherUpdateStart(task)
            if (oldTask != null && oldTask.isRunning) oldTask.cancel()
        }
        // Assigned before start, so the field already holds this task when its callbacks run.
        weatherUpdateTask = task
        task.start()
    }

    private val onWeatherUpdateFinish = Task2.TaskFinishCallback { e ->
        Threads.backgroundThread.checkThread()
        weatherUpdateTask = null
        val task = e.task as CacheRecordsTask
        // An unsuccessful task is dropped, so the current intervals stay as they are.
        if (!task.isSuccess) return@TaskFinishCallback
        // Handed to the location's thread, where cacheRecordsReady checks that it runs.
        threadController.post(CacheRecordsReadyAction(this, task))
    }

    private fun weatherChange(event: Event2?) {
        Threads.backgroundThread.checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val e = event as WeatherCache.WeatherChangeEvent
        if (e.locationId != location.mainInfo?.id) return
        // Reacts only to the "forecast" record of this location's main id.
        if (e.requestId != "forecast") return
        updateWeather(createRequest())
    }

    private fun weatherLoadTaskLaunch(event: Event2?) {
        Threads.backgroundThread.checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val task = (event as NewTaskEvent).task as WeatherLoadTask
        val request = task.request
        val mainId = location.mainInfo?.id
        if (request.locationId != mainId) return
        if (request.requestId != "forecast") return
        // A load for another provider of the same location is ignored.
        if (request.providerId != location.locationManager.findSelectedProviderId(mainId, "forecast")) return
        onNewTask.dispatch(NewTaskEvent(task))
    }

    fun createRequest(): WeatherRequest {
        Threads.backgroundThread.checkThread()
        // Precondition: the location has a main id, or this throws IllegalStateException.
        // locationChange, setMainProviderId and loadWeather do not check for one first.
        val locationId = checkNotNull(location.mainId) { "locationId is null" }
        // A null mainProviderId leaves the provider choice to the location manager.
        val request = location.locationManager.createWeatherRequest(locationId, "forecast", mainProviderId)
        request.downloadDelay = downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    fun setMainProviderId(value: String?) {
        Threads.backgroundThread.checkThread()
        if (mainProviderId == value) return
        mainProviderId = value
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    /**
     * A manual load also ignores both the local and the server cache.
     */
    fun loadWeather(manual: Boolean) = loadWeather(manual, manual, manual)

    fun loadWeather(manual: Boolean, forceLocalCacheUpdate: Boolean, forceServerCacheUpdate: Boolean): WeatherLoadTask {
        Threads.backgroundThread.checkThread()
        val request = createRequest()
        request.ignoreLocalCache = forceLocalCacheUpdate
        request.ignoreServerCache = forceServerCacheUpdate
        request.manual = manual
        val currentTask = WeatherManager.findWeatherTask(request.locationId, "forecast", request.providerId)
        // An existing task for the same location, request and provider is returned as it is, so
        // the ignore-cache and manual flags of this call are not applied to it.
        if (currentTask != null) return currentTask
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    fun locationChange() {
        Threads.backgroundThread.checkThread()
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    fun setAutoUpdate(isAutoUpdate: Boolean) {
        threadController.checkThread()
        if (this.isAutoUpdate == isAutoUpdate) return
        this.isAutoUpdate = isAutoUpdate
        autoUpdater.setEnabled(isAutoUpdate)
    }

    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) return
        // Without a main id the value is not stored, so the same value can be set again later.
        if (location.mainId == null) return
        downloadDelay = value
        // Only the auto updater gets the new delay; no cache read starts.
        autoUpdater.setRequest(createRequest())
    }

    fun dispose() {
        threadController.checkThread()
        // Set at once, so a CacheRecordsReadyAction that is already queued does nothing.
        // Cancelling the task and removing the listeners wait for the background thread.
        isDisposed = true
        autoUpdater.dispose()
        Threads.backgroundThread.execute {
            weatherUpdateTask?.cancel()
            weatherUpdateTask = null
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onGlobalProviderChange)
        }
    }

    override fun toString(): String {
        return "provider=$lastResponseLongtermProviderId\nintervals=${forecastIntervals.size}"
    }

    /**
     * Finds the forecast record of the request in the weather cache, or the debug one.
     */
    internal class CacheRecordsTask(private val host: ForecastWeather, val request: WeatherRequest) : Task2() {
        var record: ForecastWeatherRecord? = null
            private set

        override fun doStart() {
            Threads.backgroundThread.checkThread()
            // The debug JSON takes priority over the cache and is read at once, synchronously, as
            // a record of provider "debug".
            val debugJson = host.debugJson
            if (debugJson != null) {
                val debugRecord = ForecastWeatherRecord(request.locationId, "forecast", "debug")
                debugRecord.readWeatherJson(debugJson)
                recordReady(debugRecord)
                return
            }
            WeatherManager.getCache().asyncRequestRecord(request) { recordReady(it) }
        }

        private fun recordReady(record: WeatherCacheRecord?) {
            // A cancelled task, or one whose forecast was disposed, returns without finishing.
            if (isCancelled || host.isDisposed) return
            if (host.location.isDisposed) {
                // A disposed location finishes with an error, so onWeatherUpdateFinish posts
                // nothing.
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            // A record of the wrong type is reported to CrashReporter and the task finishes with
            // its record still null.
            if (record != null && record !is ForecastWeatherRecord) {
                CrashReporter.setStringKey("record", record.toString())
                CrashReporter.recordException(IllegalStateException("record is not ForecastWeatherRecord"))
                done()
                return
            }
            // Keeps a clone, not the instance the cache holds.
            this.record = (record as ForecastWeatherRecord?)?.clone() as ForecastWeatherRecord?
            done()
        }
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 milliseconds.
         */
        private const val DAY_MS = 86400000L
    }
}
