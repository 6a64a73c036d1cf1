/*
 * Keeps a location's current-moment weather in a MomentWeather and tracks whether it has expired,
 * reloading it from the weather cache whenever the request inputs change. Background-thread
 * handlers (cache change, provider change, location change, provider setter) build a
 * WeatherRequest with createRequest and pass it to updateWeather, which starts a CacheRecordTask.
 * When that task succeeds, its record is posted to the location's threadController thread. There
 * cacheRecordReady applies it, restarts the expiration timer and dispatches onChange. loadWeather
 * starts network loads through WeatherLoadTask, and autoUpdater receives each new request for
 * periodic updates. Weather and expiry state live on the threadController thread, while task
 * bookkeeping and manager listeners stay on the background thread.
 */
package yo.lib.mp.model.location.weather

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController

import app.core.CrashReporter
import app.core.ThreadUtils as Threads
import app.debug2.Localizer
import app.time.IdleTimer
import app.core.TimeUtils

import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

class CurrentWeather(private val location: Location) {

    /**
     * Download time of the last applied record, taken from getDownloadTimeAsDate in
     * cacheRecordReady; it stays 0 until a record arrives.
     */
    @JvmField
    var downloadGmt = 0L

    /**
     * Debug weather JSON; when set, it replaces the cached record on the next update.
     */
    var debugJson: JsonObject? = null
        set(value) {
            field = value

            // Marks the whole location as changed.
            location.delta.all = true
        }

    private val threadController: ThreadController = location.threadController
    var lastResponseProviderId: String? = null
        private set

    /**
     * One-shot timer that updateExpired re-arms; its tick marks the weather as expired.
     */
    private val expirationTimer = IdleTimer(1000L, 1)
    @JvmField
    var onChange = Signal<Event2>()
    @JvmField
    var onNewTask = Signal<Event2>()
    /**
     * Latest CacheRecordTask started by updateWeather; it is touched only on the background thread
     * and cleared when a task finishes or on dispose.
     */
    private var weatherUpdateTask: CacheRecordTask? = null

    @JvmField
    var weather: MomentWeather = MomentWeather()

    /**
     * Whether to extend expiration age of the weather to 8 hours.
     */
    @JvmField
    var presentationSafeExpirationAge = false

    /**
     * Set by [setExpired].
     * Holds true if weather is considered to be expired,
     * otherwise false.
     */
    private var isExpired = false

    /**
     * When expiration timer ticks we have to have expired status set to true.
     */
    private val tickExpired = EventListener<Event2> {
        setExpired(true)
    }

    private var mainProviderId: String? = null

    /**
     * Forwards new weather load tasks for this location's current weather.
     */
    private val onWeatherLoadTaskLaunch = EventListener<Event2> {
        weatherLoadTaskLaunch(it)
    }

    /**
     * Reloads the cache record when WeatherCache dispatches onWeatherChange.
     */
    private val onWeatherChange = EventListener<Event2> {
        weatherChange(it)
    }

    private val onGlobalProviderChange = EventListener<Event2> {
        globalProviderChange()
    }

    var weatherLink: WeatherLink? = null
        private set
    /**
     * Copied into every request built by createRequest; it changes only through setDownloadDelay.
     */
    private var downloadDelay: Long = 0

    /**
     * Auto-updates current weather.
     */
    val autoUpdater: WeatherUpdater
    private var isAutoUpdate = false
    /**
     * Set by dispose; handlers and posted callbacks check it so that work arriving after disposal
     * is dropped.
     */
    internal var isDisposed = false

    init {
        expirationTimer.onTick.addListener(tickExpired)
        weatherLink = WeatherLink()
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "current/${location.name}"

        // Manager listeners are added on the background thread, the same thread their handlers
        // check and the one dispose uses to remove them.
        Threads.backgroundThread.execute {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onGlobalProviderChange)
        }
    }

    val updateTime: Long
        get() = weather.updateTime.value

    fun have(): Boolean = weather.have

    fun isExpired(): Boolean {
        threadController.checkThread()
        return this.isExpired
    }

    /**
     * This is called when cache record becomes ready from [CacheRecordTask]
     */
    internal fun cacheRecordReady(record: CurrentWeatherRecord?) {
        threadController.checkThread()
        // A missing record clears the weather but leaves the expired flag and timer as they were;
        // onChange is still dispatched below.
        if (record==null) {
            weather.clear()
        } else {
            val weather = record.weather
            lastResponseProviderId = weather.providerId
            this.weather.setContent(weather)
            val error = record.error
            // The error is set after the content, so both are present when apply runs.
            if (error != null) {
                this.weather.setError(error)
            }
            this.weather.apply()
            weatherLink = record.weather.link
            downloadGmt = record.getDownloadTimeAsDate()

            updateExpired()
        }
        val e = Event(Event2.changeType(), Any())
        onChange.dispatch(e)
    }

    private fun globalProviderChange() {
        Threads.backgroundThread.checkThread()
        // Without a main id, createRequest would fail its checkNotNull, so the change is ignored.
        if (location.mainId == null) return

        // Reloads the cached record for the new provider, starts a non-manual download, then hands
        // the same request to the auto updater.
        val request = createRequest()
        updateWeather(request)

        loadWeather(false)
        autoUpdater.setRequest(request)
    }

    /**
     * It is expected to be in threadController thread by now
     */
    private fun updateExpired() {
        threadController.checkThread()

        // Resets to not expired first; an unset or future updateTime leaves it that way with the
        // timer stopped.
        setExpired(false)
        expirationTimer.stop()
        val t = this.weather.updateTime.value
        if (TimeUtils.isUnset(t)) return

        val ageSec = ((TimeUtils.nowGmt() - t) / 1000f).toLong()
        if (ageSec < 0) {
            // update time is in the future
            return
        }
        // The PWS age takes precedence over the presentation-safe age. Example: weather 2 hours
        // old gives ageSec 7200; with the default 10800 the timer is set to 3600000 + 1000 ms,
        // while a PWS station (4800) is already 2400 s past and expires at once.
        var expirationAgeSec = DEFAULT_EXPIRATION_AGE_SEC
        if (this.presentationSafeExpirationAge) {
            expirationAgeSec = PRESENTATION_SAFE_EXPIRATION_AGE_SEC
        }
        val info = location.info
        val isPws = info?.stationInfo?.isPws() == true
        if (isPws) {
            expirationAgeSec = PWS_EXPIRATION_AGE_SEC
        }
        val timeToExpiration = (expirationAgeSec - ageSec) * 1000
        if (timeToExpiration < 0) {
            setExpired(true)
            return
        }
        // The timer fires one second after the computed expiration moment.
        expirationTimer.setDelay(timeToExpiration + 1000)
        expirationTimer.setRepeatCount(1)
        expirationTimer.start()
    }

    private fun updateWeather(request: WeatherRequest) {
        Threads.backgroundThread.checkThread()

        // The previous task is cancelled only once the new one reports its start, so an old task
        // keeps running until its replacement is under way.
        val oldTask = weatherUpdateTask
        val task = CacheRecordTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnceListener {
            Threads.backgroundThread.checkThread()
            location.weather.weatherUpdateStart(task)
            if (oldTask != null) {
                if (oldTask.isRunning) {
                    oldTask.cancel()
                }
            }
        }
        weatherUpdateTask = task
        task.start()
    }

    /**
     * Called in the background thread when the cache record task finishes.
     */
    private val onWeatherUpdateFinish = Task2.TaskFinishCallback { e ->
        Threads.backgroundThread.checkThread()
        weatherUpdateTask = null

        val task = e.task as CacheRecordTask

        // Cancelled or failed tasks leave the displayed weather untouched.
        if (!task.isSuccess) return@TaskFinishCallback

        // The record is applied on the location's thread; the disposed check there covers a
        // dispose that happens while the post is pending.
        threadController.post({
            if (isDisposed) return@post
            val record = task.currentRecord

            cacheRecordReady(record)
        })
    }

    /**
     * Called when WeatherCache dispatches onWeatherChange.
     * Updates the weather when the change is for this location's current weather.
     */
    private fun weatherChange(event: Event2?) {
        Threads.backgroundThread.checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val e = event as WeatherCache.WeatherChangeEvent
        val locationId = e.locationId
        val requestId = e.requestId
        // Only cache changes for this location's main id and the "current" request trigger a
        // reload.
        if (locationId != location.mainInfo?.id) return
        if (requestId != "current") return
        updateWeather(createRequest())
    }

    /**
     * Re-dispatches a new weather load task on [onNewTask] when it loads
     * this location's current weather from the selected provider.
     */
    private fun weatherLoadTaskLaunch(event: Event2?) {
        Threads.backgroundThread.checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val task = (event as NewTaskEvent).task as WeatherLoadTask
        val request = task.request

        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        val mainId = location.mainInfo?.id
        if (locationId != mainId) return
        if (requestId != "current") return
        // Tasks for other providers of the same location are ignored, so listeners see only loads
        // for the provider selected for "current".
        val selectedProviderId = location.locationManager.findSelectedProviderId(mainId, "current")
        if (providerId != selectedProviderId) return

        val newTaskEvent = NewTaskEvent(task)
        onNewTask.dispatch(newTaskEvent)
    }

    fun setExpired(isExpired: Boolean) {
        threadController.checkThread()
        // onChange fires only on an actual transition.
        if (this.isExpired == isExpired) return
        this.isExpired = isExpired
        val c = Event(Event2.changeType(), Any())
        onChange.dispatch(c)
    }

    fun createRequest(): WeatherRequest {
        Threads.backgroundThread.checkThread()
        val locationId = location.mainId
        // Throws IllegalStateException when the location has no main id, which is why several
        // callers check mainId first.
        checkNotNull(locationId) { "locationId is null" }
        val requestId = "current"
        // mainProviderId may be null; it is passed as is to the location manager.
        val request = location.locationManager.createWeatherRequest(locationId, requestId, mainProviderId)
        request.downloadDelay = this.downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    fun dispose() {
        this.threadController.checkThread()
        isDisposed = true
        expirationTimer.stop()
        autoUpdater.dispose()

        // Cancelling the pending task and removing listeners happen on the background thread,
        // where they were added.
        Threads.backgroundThread.execute {
            weatherUpdateTask?.cancel()
            weatherUpdateTask = null
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onGlobalProviderChange)
        }
    }

    /**
     * One flag drives all three, so a manual load also bypasses both the local and server caches.
     */
    fun loadWeather(manualUpdate: Boolean) = loadWeather(manualUpdate, manualUpdate, manualUpdate)

    /**
     * Handles a change of location info.
     * Expected to be called in BG thread.
     */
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

    fun loadWeather(manual: Boolean, forceLocalCacheUpdate: Boolean, forceServerCacheUpdate: Boolean): WeatherLoadTask {
        Threads.backgroundThread.checkThread()
        val request = createRequest()
        request.ignoreLocalCache = forceLocalCacheUpdate
        request.ignoreServerCache = forceServerCacheUpdate
        request.manual = manual

        // Making sure only one task at a time can be launched for a location.
        val currentTask = WeatherManager.findWeatherTask(request.locationId, "current", request.providerId)
        // An already running task for the same location, request and provider is returned instead,
        // and the new request's flags are not applied to it.
        if (currentTask != null) return currentTask
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Only the auto updater gets the new request; the cached record is not reloaded. createRequest
     * requires the background thread, so a real change must be made there.
     */
    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) return
        if (location.mainId == null) return
        downloadDelay = value
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    fun setMainProviderId(value: String?) {
        Threads.backgroundThread.checkThread()
        if (mainProviderId == value) return
        mainProviderId = value
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    override fun toString(): String {
        return "provider=$lastResponseProviderId\nexpired=${isExpired()}\n$weather"
    }

    /**
     * Background task that reads the current-weather record and stores it in currentRecord for
     * onWeatherUpdateFinish.
     */
    internal class CacheRecordTask(private val host: CurrentWeather, val request: WeatherRequest) : Task2() {
        private val resolvedId: String
        private val clientItem: String?
        private val locationManager: LocationManager

        /**
         * If true,
         * use [LocationManager.findBestTransientWeatherRecord].
         */
        private val isGeoLocation: Boolean

        var currentRecord: CurrentWeatherRecord? = null

        private var debugJson: JsonObject? = null

        init {
            // Captures the location's ids at construction on the background thread; a location
            // without mainInfo makes construction throw NullPointerException.
            Threads.backgroundThread.checkThread()
            val location = host.location
            locationManager = location.locationManager
            resolvedId = location.mainInfo?.id ?: throw NullPointerException("location.mainInfo is null")
            clientItem = location.clientItem
            isGeoLocation = location.isMainGeoLocation()
        }

        override fun doStart() {
            Threads.backgroundThread.checkThread()
            // debugJson is read when the task starts, so a value set later applies to the next
            // update.
            debugJson = host.debugJson
            val cache = WeatherManager.getCache()
            // Geo locations take the best transient record from the location manager; others ask
            // the cache for the record matching the request.
            if (isGeoLocation) {
                locationManager.findBestTransientWeatherRecord(true, "current", CurrentTransientRecordCallback(cache, this))
                return
            }
            cache.asyncRequestRecord(request, OnRecordReady())
        }

        /**
         * Receives the record requested from the weather cache.
         */
        internal inner class OnRecordReady : WeatherCacheRecord.Callback {

            override fun run(record: WeatherCacheRecord?) {
                Threads.backgroundThread.checkThread()
                mainRecordReady(record)
            }
        }

        internal fun mainRecordReady(record: WeatherCacheRecord?) {
            var record = record
            Threads.backgroundThread.checkThread()

            val debugJson = debugJson
            // A debug JSON replaces whatever the cache returned with a record built for
            // resolvedId.
            if (debugJson != null) {
                // add debug info
                record = CurrentWeatherRecord(resolvedId, "current", "metar")
                record.readWeatherJson(debugJson)
            }

            // Cancellation or host disposal drops the record here.
            if (isCancelled) return
            if (host.isDisposed) return
            val location = host.location
            // A disposed location finishes with an error instead of a record.
            if (location.isDisposed) {
                val error = RsError("error", Localizer.translate("Error"))
                errorFinish(error)
                return
            }
            if (record != null) {
                // A record of another type is reported, and the task finishes with currentRecord
                // still null.
                if (record  !is CurrentWeatherRecord) {
                    CrashReporter.setStringKey("record", record.toString())
                    CrashReporter.recordException(IllegalStateException("record is not CurrentWeatherRecord"))
                    done()
                    return

                }
                // The host receives a clone rather than the record the cache handed back.
                currentRecord = (record as CurrentWeatherRecord).clone() as CurrentWeatherRecord

            }
            // A null record from the cache also finishes with currentRecord null; if delivered,
            // cacheRecordReady then clears the weather.
            done()
        }
    }

    companion object {
        /**
         * 3 hours.
         */
        private const val DEFAULT_EXPIRATION_AGE_SEC = 10800L

        /**
         * 8 hours.
         */
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 28800L

        /**
         * Specifies that pws weather expires after 80 minutes.
         */
        private const val PWS_EXPIRATION_AGE_SEC = 4800L
    }
}
