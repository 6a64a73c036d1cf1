/*
 * Keeps one location's weather current by deciding, each time something changes, whether to join a
 * running load, wait on a timer or start a new weather load. Public setters hop onto the
 * background thread, and the private steps assert it, so the scheduling fields are handled there.
 * Once enabled, timer ticks, connection changes, screen-on and internet-lock changes all lead into
 * validate(), which looks for an in-flight task and otherwise asks the weather cache for a record.
 * The record callbacks work out the next download time from the record or from a retry table
 * indexed by retryCount, then either call sendRequest() or arm the timer. A request must be set
 * before validate() does anything, and a counter throws if validate() runs too often within a
 * short window.
 */
package yo.lib.mp.model.location.weather

import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import kotlin.math.max
import compliance.Compliance
import network.NetworkMonitor
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import screen.ScreenMonitor
import app.time.IdleTimer
import app.core.TimeUtils as TimeUtilsTime
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * The location supplies the thread controller, the clientItem copied onto each request and, for
 * the main geo location, the location manager used for transient records.
 */
class WeatherUpdater(
    private val location: Location
) {
    /**
     * Copied onto the request in sendRequest(); together with the location being the main geo
     * location, it routes the cache callback through the transient-record lookup.
     */
    @JvmField
    var background = false
    /**
     * Set only by setMainEnabled(); while false, validate() returns right after the loop check and
     * OnBestWeatherRecordReady drops its result.
     */
    private var isEnabled = false
    var name: String? = null
    /**
     * Uninitialized until the first setRequest(); validate() returns early until then.
     */
    private lateinit var request: WeatherRequest
    /**
     * Taken from the location once; only dispose() uses it, to check the caller's thread.
     */
    private val threadController: ThreadController
    /**
     * Its tick is subscribed only while enabled; validate() stops it on each pass and the record
     * callbacks start it again with a computed delay.
     */
    private val timer: IdleTimer by lazy {
        IdleTimer()
    }
    /**
     * The one load this updater waits on, either started by sendRequest() or joined from
     * WeatherManager; cleared when it finishes or on dispose, and while it is set validate() goes
     * no further.
     */
    private var weatherLoadTask: WeatherLoadTask? = null
    /**
     * Counts consecutive failures from the same error source and picks the retry-table slot; reset
     * when the source changes, a connection comes back, or the request's location, provider or
     * station changes.
     */
    private var retryCount = 0

    /**
     * With inifiniteLoopCheckStart and infiniteLoopLog this forms a guard: after a window opens,
     * validate() may run 50 more times within 5 seconds before it throws.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * Every log() line is appended here; it is cleared only when validate() opens a new window,
     * and its tail goes into the crash report.
     */
    private var infiniteLoopLog = ""
    /**
     * Source of the last result, compared with new ones to decide whether retryCount starts over.
     */
    private var lastErrorSource = ERROR_SOURCE_NO
    /**
     * Retry delays in seconds for errors that are not LAN errors; setServerRetryIntervals() can
     * swap in another table.
     */
    private var serverRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS
    /**
     * When false, connectivity is taken as present and no-connection errors count toward retries
     * like other errors.
     */
    private var isConnectionDetectionSupported = true

    private var debugRequestsCount = 0L
    var isDisposed = false
    /**
     * Last known connection state, used by onConnectionChange to ignore events that do not change
     * it.
     */
    private var isConnected = false
    /**
     * Starts at 0, so the first validate() finds the window long expired and opens a new one.
     */
    private var inifiniteLoopCheckStart = 0L
    private var debugInitTime = TimeUtils.currentTimeMillis()

    init {
        threadController = location.threadController
    }

    /**
     * Runs when the tracked load ends: it unsubscribes, forgets the task, updates the retry state
     * from the error and, in most cases, revalidates so the next step is computed from the fresh
     * cache record.
     */
    private val onWeatherTaskFinish = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            TimeUtils.getBackgroundThread().assertThread()
            if (TRACE) {
                log("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + request)
            }
            val task = (event as TaskEvent).getTask() as WeatherLoadTask
            task.onFinishSignal.remove(this)
            weatherLoadTask = null
            // A cancelled task counts as neither success nor failure; the retry state is left as
            // it is.
            if (task.isCancelled) {
                if (TRACE) {
                    log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                }
                validate()
                return
            }
            var errorId: String? = null
            val error = task.error
            if (error != null) {
                errorId = error.getId()
                log("errorId=" + errorId)
            }
            // Errors count toward retryCount unless they are no-connection errors while detection
            // is on. For example, two LAN failures in a row give retryCount 2, and a server error
            // right after restarts it at 1.
            val errorSource = findErrorSource(errorId)
            if (errorSource != ERROR_SOURCE_NO
                    && !(errorSource == ERROR_SOURCE_NO_CONNECTION && isConnectionDetectionSupported)) {
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                }
                retryCount++
            } else {
                retryCount = 0
            }
            lastErrorSource = errorSource
            // A no-connection result does not revalidate here; the next check comes from a
            // connection change, a tick, screen-on or a lock change.
            if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
                if (TRACE && errorSource != ERROR_SOURCE_NO) {
                    log("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
                }
                validate()
            }
        }
    }

    /**
     * Without detection support, every event resets the retry count and revalidates. With it, only
     * a real change in NetworkMonitor's state matters, and gaining a connection resets the count
     * so the next retry uses the first table slot.
     */
    private val onConnectionChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (!isConnectionDetectionSupported) {
                retryCount = 0
                if (TRACE) {
                    log("WeatherUpdater.onConnectivityAction(), not supported")
                }
                validate()
                return
            }
            val wasConnected = isConnected
            if (wasConnected == NetworkMonitor.isConnected()) {
                return
            }
            isConnected = NetworkMonitor.isConnected()
            if (isConnected) {
                retryCount = 0
            } // re-setup after connection loss
            log("WeatherUpdater.onConnectivityAction(), end")
            validate()
        }
    }

    /**
     * Maps an error id to a source: null means success, an unknown-host exception is a LAN error,
     * "noConnection" means offline, and any other id is unknown and is later retried with the
     * server table.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return ERROR_SOURCE_NO
        if (errorId == "java.net.UnknownHostException") {
            return ERROR_SOURCE_LAN
        }
        return if (errorId == "noConnection") ERROR_SOURCE_NO_CONNECTION else ERROR_SOURCE_UNKNOWN
    }

    /**
     * Fires when the delay armed by a record callback runs out, so the schedule is checked again.
     */
    private val tick = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            if (TRACE) {
                log("WeatherUpdater.tick(), name=" + name)
            }
            TimeUtils.getBackgroundThread().assertThread()
            validate()
        }
    }

    private val onScreenOn = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            if (TRACE) {
                log("WeatherUpdater, onScreenOn()")
            }
            validate()
        }
    }

    /**
     * While internet access is locked validate() returns early, so a lock change needs a fresh
     * check.
     */
    private val onInternetAccessLockChange = object : EventListener<Event2?> {
        override fun onEvent(e: Event2?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validate()
        }
    }

    /**
     * Besides logging, each message gets a millisecond timestamp and is kept in infiniteLoopLog
     * for the loop guard's crash report.
     */
    private fun log(message: String) {
        Logger.info(message)
        val timeMs = TimeUtilsTime.currentTimeMillis()
        val line = TimeUtilsTime.formatTime(timeMs) + "." + timeMs%1000 + " " + message + "\n"
        infiniteLoopLog += line
    }

    /**
     * Starts a new load for the current request after copying the background flag and the
     * location's clientItem onto it; callers set ignoreLocalCache beforehand. Only the finish
     * listener or dispose() clears weatherLoadTask again.
     */
    private fun sendRequest() {
        TimeUtils.getBackgroundThread().assertThread()
        if (TRACE) {
            log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + request + ", retryCount=$retryCount")
        }
        request.background = background
        request.clientItem = location.clientItem
        debugRequestsCount++
        val task = WeatherLoadTask(request)
        task.name = task.name + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        task.start()
    }

    /**
     * Returns at once if the state is unchanged, so repeated setEnabled() calls don't add
     * listeners twice. Disabling stops the timer and unsubscribes everything; enabling subscribes
     * and then validates at once.
     */
    private fun setMainEnabled(isEnabled: Boolean) {
        TimeUtils.getBackgroundThread().assertThread()
        if (TRACE) {
            log("WeatherUpdater.validate(), run(), b=" + isEnabled + ", " + "name=" + name)
        }
        if (this.isEnabled == isEnabled) {
            return
        }
        this.isEnabled = isEnabled
        if (!isEnabled) {
            timer.stop()
            timer.tickEvent.remove(tick)
            NetworkMonitor.connectionEvent().remove(onConnectionChange)
            ScreenMonitor.screenOnEvent().remove(onScreenOn)
            Compliance.internetAccessLockEvent().remove(onInternetAccessLockChange)
            return
        }
        timer.tickEvent.add(tick)

        NetworkMonitor.connectionEvent().add(onConnectionChange)

        ScreenMonitor.screenOnEvent().add(onScreenOn)
        // Connection state is sampled before any event can arrive; without detection support it is
        // forced to true.
        isConnected = NetworkMonitor.isConnected()
        if (!isConnectionDetectionSupported) {
            isConnected = true
        }
        Compliance.internetAccessLockEvent().add(onInternetAccessLockChange)
        validate()
    }

    /**
     * Decides the next step for the current request: nothing, join an existing load, or fetch the
     * cache record asynchronously and continue in OnCacheRecordReady. Each call first passes the
     * loop guard.
     */
    private fun validate() {
        TimeUtils.getBackgroundThread().assertThread()
        val nowMs = TimeUtils.currentTimeMillis()
        val timeElapsed = nowMs - inifiniteLoopCheckStart
        // A negative elapsed time means the clock moved back; both that and an expired window
        // start a new 5-second window with a full counter and an empty log.
        if (timeElapsed > INFINITE_LOOP_CHECK_SECONDS * 1000 || timeElapsed < 0){
            if (TRACE) {
                log("infiniteLoopCheckStart reset, name=" + name)
            }
            inifiniteLoopCheckStart = nowMs
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        } else {
            infiniteLoopCounter--
            if (TRACE) {
                log("c=" + infiniteLoopCounter
                        + ", inifiniteLoopCheckStart="
                        + TimeUtilsTime.formatTimestamp(inifiniteLoopCheckStart)
                        + ", ms=" + +nowMs)
            }
            // Reached on the 50th call inside one window. For example, a window opened at
            // 10:00:00.000 followed by 50 calls before 10:00:05.000 takes the counter from 50 to
            // 0; context is stored for the crash report before the throw.
            if (infiniteLoopCounter == 0) {
                CrashReporter.setStringKey("name", name)
                CrashReporter.setStringKey("request", request.toString() + "")
                CrashReporter.setStringKey("inifiniteLoopCheckStart", TimeUtilsTime.formatTimestamp(inifiniteLoopCheckStart))
                CrashReporter.setLongKey("ms", nowMs)
                var loopLog = infiniteLoopLog
                // Keeps the tail of the log: a 3000-character log is cut to its last 1018
                // characters, from index 1982, and prefixed with the 5-character marker, 1023
                // characters in all.
                var maxLength = 1024 - 6
                if (loopLog.length > maxLength) {
                    val cutStart = max(0, loopLog.length - maxLength)
                    val cutEnd = cutStart + maxLength
                    loopLog = loopLog.substring(cutStart, cutEnd)
                    loopLog = "[cut]" + loopLog
                }
                CrashReporter.setStringKey("loopLog", loopLog)
                throw RuntimeException("Infinite loop")
            }
        }
        if (TRACE) {
            log("WeatherUpdater.validate(), name=" + name + ", running=" + isEnabled + ", name=" + name + ", weatherLoadTask=" + weatherLoadTask)
        }
        // The guard above runs even when disabled, so stray calls are counted too.
        if (!isEnabled) {
            if (TRACE) {
                log("skip a")
            }
            return
        }
        if (Compliance.isInternetAccessLocked()) {
            return
        }
        if (!this::request.isInitialized) {
            return
        }
        if (TRACE) {
            log("validate(), request...\n$request")
        }
        if (TRACE) {
            log("skip c")
        }
        val locationId = request.locationId
        // Any pending timer is cancelled here; the record callbacks arm it again with a fresh
        // delay when they decide to wait.
        timer.stop()
        if (weatherLoadTask != null) {
            // we have weather task
            if (TRACE) {
                log("skip d")
            }
            return
        }
        val requestId = request.requestId
        // Another owner may already be loading the same location, request id and provider; joining
        // it avoids a second load, and its finish event drives this updater as if it were its own
        // task.
        var task = WeatherManager.findWeatherTask(locationId, requestId, request.providerId)
        if (task != null) {
            if (task.isFinished) {
                throw IllegalStateException("Task is already finished")
            }
            task.onFinishSignal.add(onWeatherTaskFinish)
            weatherLoadTask = task
            if (TRACE) {
                log("skip e")
            }
            return
        }

        // The callback reads the request field when it runs, so it sees any request set in the
        // meantime.
        val cache = WeatherManager.getCache()
        cache.asyncRequestRecord(request, OnCacheRecordReady())
    }

    /**
     * Turns a cache record into a decision: a live request that skips the local cache, a plain
     * request, or a timer delay until the next download. ignoreLocalCache starts false each time
     * and is set to true only on the live-request paths.
     */
    private fun validateCacheRecord(record: WeatherCacheRecord) {
        val nowGmt = TimeUtilsTime.nowGmt()
        if (TRACE) {
            log("record.getDownloadTime()=" + record.getDownloadTime())
        }

        request.ignoreLocalCache = false
        // A record with no download time but with an error is rejected; one with neither falls
        // through with nextDownloadTime 0 and sends a request.
        if (record.getDownloadTime() == null) {
            val error = record.error
            if (error != null) {
                CrashReporter.setStringKey("error", error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }
        var nextDownloadIntervalSec: Long
        var providerId: String?
        var stationId: String?
        var downloadTimeAsDate = 0L
        var nextDownloadTime = 0L
        // Stored before the checks so a crash further down carries the record's state.
        CrashReporter.setStringKey("record.getDownloadTime()", record.getDownloadTime())
        CrashReporter.setStringKey("error", "" + record.error)
        if (record.getDownloadTime() != null) {
            nextDownloadIntervalSec = record.getNextDownloadIntervalSec()
            providerId = record.providerId
            stationId = record.stationId
            // A record from a provider or station other than the one the request resolves to gives
            // no usable schedule, so the data is reloaded, bypassing the local cache.
            if (providerId != request.resolveProviderId() || stationId != request.stationId) {
                if (TRACE) {
                    log("before sendRequest(), cacheProviderId=" + providerId + ", request.providerId=" + request.providerId + ", cacheStationId=" + stationId + ", request.stationId=" + request.stationId)
                }
                CrashReporter.setStringKey("cacheProviderId", providerId)
                CrashReporter.setStringKey("cacheStationId", stationId)
                CrashReporter.setStringKey("request.providerId", request.providerId)
                CrashReporter.setStringKey("request.stationId", request.stationId)

                request.ignoreLocalCache = true
                sendRequest()
                return
            }
            downloadTimeAsDate = record.getDownloadTimeAsDate()
            // An unset download time is taken as now, so retry delays count from this moment.
            if (downloadTimeAsDate == 0L) {
                downloadTimeAsDate = TimeUtilsTime.nowGmt()
            }
            val error = record.error
            // A failed record is retried after an interval from a table: LAN_RETRY_INTERVALS for
            // LAN errors, serverRetryIntervals otherwise. The slot is retryCount - 1, clamped to
            // the last entry, and retryCount 0 also uses the first. For example, with the default
            // table and retryCount 3, index 2 gives 60 seconds, so a record downloaded at T is
            // retried at T + 60000 ms.
            if (error != null) {
                val errorSource = findErrorSource(error.getId())
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }
                run {
                    var retryIntervals = serverRetryIntervals
                    if (errorSource == ERROR_SOURCE_LAN) {
                        retryIntervals = LAN_RETRY_INTERVALS
                    }
                    var retryIntV = 0
                    if (retryCount == 0) {
                        retryIntV = retryIntervals[0]
                    } else {
                        var n = retryCount - 1
                        if (n > retryIntervals.size - 1) n = retryIntervals.size - 1
                        retryIntV = retryIntervals[n]
                    }
                    nextDownloadTime = downloadTimeAsDate + retryIntV * 1000L
                }
            } else {
                // A download time later than now gives no usable schedule, so a live request is
                // sent instead of waiting.
                if (downloadTimeAsDate > nowGmt) {
                    request.ignoreLocalCache = true
                    sendRequest()
                    return
                }
                // Usual case: the record's own interval in seconds is added; a download at T with
                // 1800 seconds gives T + 1800000 ms.
                nextDownloadTime = downloadTimeAsDate + nextDownloadIntervalSec * 1000
            }
        }
        // Still 0 only when the record has no download time; the request then goes out with
        // ignoreLocalCache left false.
        if (nextDownloadTime == 0L) {
            if (TRACE) {
                log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }
            sendRequest()
            return
        }
        val nextDownloadGmt = nextDownloadTime
        val delay = nextDownloadGmt - nowGmt
        if (TRACE) {
            log("WeatherUpdater.validate(), name=" + name + ", delay=" + delay / 1000 / 60 + " min, delay=" + delay + ", nextDownloadGmt=" + TimeUtilsTime.formatTimestamp(nextDownloadGmt) + ", gmt=" + TimeUtilsTime.formatGmt(TimeUtilsTime.nowGmt()) + ", downloadTime="
                    + TimeUtilsTime.formatTimestamp(downloadTimeAsDate) + ", downloadTimeText=" +
                    record.getDownloadTime() + ", httpCacheAgeSec=" + 0)
        }
        // A due or overdue time sends a live request; otherwise the timer waits, e.g. next time T
        // + 60000, now T + 20000, so a delay of 40000 ms, and its tick revalidates.
        if (delay <= 0) {
            if (TRACE) {
                log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            }
            request.ignoreLocalCache = true
            sendRequest() // live request
            return
        }

        timer.setDelay(delay)
        timer.start()
    }

    /**
     * Must be called on the location's thread. isDisposed is set at once so setEnabled() blocks
     * that run afterwards do nothing; the background part disables the updater and detaches from
     * the tracked task without cancelling it.
     */
    fun dispose() {
        threadController.assertThread()
        isDisposed = true
        TimeUtils.getBackgroundThread().execute {
            setMainEnabled(false)
            val weatherLoadTask = weatherLoadTask
            if (weatherLoadTask != null) {
                weatherLoadTask.onFinishSignal.remove(onWeatherTaskFinish)
                this.weatherLoadTask = null
            }
        }
        if (TRACE) {
            log("WeatherUpdater.dispose(), name=" + name)
        }
    }

    /**
     * Must run on the background thread. Only records the mode and resamples connection state; it
     * does not revalidate.
     */
    fun setConnectionDetectionSupported(value: Boolean) {
        TimeUtils.getBackgroundThread().assertThread()
        if (isConnectionDetectionSupported == value) {
            return
        }
        isConnectionDetectionSupported = value
        isConnected = if (isConnectionDetectionSupported) NetworkMonitor.isConnected() else true
    }

    /**
     * Posts to the background thread, where the call is dropped once the updater is disposed.
     */
    fun setEnabled(b: Boolean) {
        TimeUtils.getBackgroundThread().post {
            if (isDisposed) return@post
            setMainEnabled(b)
        }
    }

    /**
     * Applied on the background thread. A change of location, provider or station restarts the
     * retry count and the loop-guard window; the new request is then validated at once.
     */
    fun setRequest(inputRequest: WeatherRequest) {
        TimeUtils.getBackgroundThread().post {
            if (this::request.isInitialized) {
                val request = request
                if (request.locationId != inputRequest.locationId ||
                        request.providerId != inputRequest.providerId ||
                        request.stationId != inputRequest.stationId) {
                    retryCount = 0
                    inifiniteLoopCheckStart = TimeUtils.currentTimeMillis()
                    infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                    if (TRACE) {
                        log("setRequest(), inifiniteLoopCheckStart=" + TimeUtilsTime.formatTimestamp(inifiniteLoopCheckStart) + ", infiniteLoopCounter=" + infiniteLoopCounter)
                    }
                }
            }
            request = inputRequest
            if (TRACE) {
                log("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.locationId)
            }
            validate()
        }
    }

    /**
     * Must be called on the background thread; the new table is used at the next cache-record
     * check.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        TimeUtils.getBackgroundThread().assertThread()
        serverRetryIntervals = intervals
    }

    /**
     * For the main geo location in background mode, the location manager is asked for the best
     * transient record, with the cached record passed along as a fallback; otherwise a missing
     * record sends a request and a present one is scheduled.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
            if (TRACE) {
                log("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + record?.providerId + ", request.providerId=" + request.providerId )
            }
            if (location.isMainGeoLocation() && background) {
                val locationManager = location.locationManager
                val requestId = request.requestId
                if (TRACE) {
                    log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                }
                locationManager.findBestTransientWeatherRecord(true, requestId, OnBestWeatherRecordReady(record))
            } else {
                if (record == null) {
                    sendRequest()
                    return
                }
                validateCacheRecord(record)
            }
        }
    }

    /**
     * Uses the transient record if it reports being updated, else the cached one. An updated
     * record, or one still inside the request's downloadDelay, only arms the timer; any other
     * record goes through validateCacheRecord().
     */
    private inner class OnBestWeatherRecordReady(private val record: WeatherCacheRecord?) : WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
            if (!isEnabled) {
                return
            }
            var record = record
            var updated = false
            if (record != null && record.isUpdated()) {
                updated = true
            } else {
                record = this.record
            }
            if (record == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            val nowGmt = TimeUtilsTime.nowGmt()
            if (TRACE) {
                log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + record)
            }
            val downloadGmt = record.getDownloadTimeAsDate()
            var nextDownloadGmt = downloadGmt + record.getNextDownloadIntervalSec() * 1000L
            // Recomputed for the chosen record, which matters when the cached fallback replaced
            // the transient one.
            updated = record.isUpdated()
            if (TRACE) {
                log("updated=" + updated + ", downloadDelay=" + request.downloadDelay)
            }
            if (!updated) {
                // downloadDelay is added straight to the millisecond download time. For example,
                // downloaded at 10:00 with 600000 gives 10:10; at 10:04 the record counts as
                // updated and the timer waits 6 minutes.
                if (request.downloadDelay != 0L && !TimeUtilsTime.isUnset(downloadGmt)) {
                    nextDownloadGmt = downloadGmt + request.downloadDelay
                    if (nowGmt < nextDownloadGmt) {
                        updated = true
                        log("WeatherUpdater, updated is true because of downloadDelay")
                    }
                }
            }
            if (updated) {
                if (downloadGmt == 0L) {
                    throw IllegalStateException("downloadGmt is NaN")
                }
                var delay = nextDownloadGmt - nowGmt
                if (TRACE) {
                    log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000 + " sec, bestWeatherRecord.locationId=" + record.locationId)
                }
                // A negative delay is reported and corrected to 5 min, so the timer never gets a
                // negative value.
                if (delay < 0) {
                    CrashReporter.setLongKey("delay", delay)
                    CrashReporter.setStringKey("gmtNow", TimeUtilsTime.formatTimestamp(nowGmt))
                    CrashReporter.setStringKey("downloadGmt", TimeUtilsTime.formatTimestamp(downloadGmt))
                    CrashReporter.setStringKey("nextDownloadGmt", TimeUtilsTime.formatTimestamp(nextDownloadGmt))
                    CrashReporter.setLongKey("bestWeatherRecord.getExpireAgeSec()", record.expireAgeSec.toLong())
                    CrashReporter.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 1000 * 60 * 5 /*5 min*/.toLong()
                }
                timer.setDelay(delay)
                timer.start()
            } else {
                validateCacheRecord(record)
            }
        }
    }

    /**
     * Shared by every updater; TRACE is a global switch for the detailed log calls.
     */
    companion object {
        @JvmField
        var TRACE = false
        /**
         * Error sources: NO means success; the others pick the retry table and decide whether
         * retryCount resets.
         */
        private const val ERROR_SOURCE_NO = -1
        private const val ERROR_SOURCE_UNKNOWN = 0
        private const val ERROR_SOURCE_LAN = 1
        private const val ERROR_SOURCE_NO_CONNECTION = 2

        /**
         * Loop-guard limits: 50 validate() calls within 5 seconds of the window start.
         */
        private const val INFINITE_LOOP_CHECK_COUNT = 50
        private const val INFINITE_LOOP_CHECK_SECONDS = 5

        /**
         * retry interval in seconds after unsuccessful request
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(
                1,  // during first failed request
                1,  // during second failed request
                5,  // during third failed request
                10,  // during next failed requests
                20,  // during next failed requests
                60,  // during next failed requests
                5 * 60 // during next failed requests
        )

        /**
         * retry interval in seconds after unsuccessful request
         */
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(
                5, // during first failed request
                10, // during second failed request
                60, // during third failed request
                5 * 60, // during next failed requests
                15 * 60, // during next failed requests
                30 * 60 // during next failed requests
        )

        // in sec
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(
                5 * 60, // during first failed request
                10 * 60, // during second failed request
                15 * 60, // during next failed requests
                30 * 60 // during next failed requests
        )

        // in sec
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(
                10 * 60, // during first failed request
                20 * 60, // during second failed request
                40 * 60 // during next failed requests
        )
    }
}
