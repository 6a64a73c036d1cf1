/*
 * Runs a weather load for one request on the background thread. If a matching task is already
 * running, it joins that task and mirrors its progress and result. Otherwise it registers with
 * WeatherManager, loads the cache record, and either completes from the cache or starts a
 * WeatherDownloadTask. An optional timeout ends the task with an error, and the default of 0 means
 * no timer is started. doFinish detaches every listener, cancels an unfinished download and stops
 * the timer. It reports to WeatherManager only when this task did not join another.
 */
package yo.lib.mp.model.weather

import app.core.CrashReporter
import app.core.ThreadUtils
import app.debug2.Localizer
import network.NetworkMonitor
import app.time.IdleTimer
import app.core.TimeUtils
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

/**
 * Loads weather for the specified location.
 * Operates in background
 */
class WeatherLoadTask(
    val request: WeatherRequest
) : Task2() {

    /**
     * Set only by downloadWeather and cleared in doFinish.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * Non-null while this task follows another task's outcome instead of loading by itself.
     */
    private var pendingTask: WeatherLoadTask? = null
    private var timeoutMs: Long = DEFAULT_TIMEOUT

    /**
     * The lazy timer reads timeoutMs when first accessed, so this must be called before a timer
     * start to affect its interval.
     */
    fun setTimeoutMs(timeoutMs: Long) {
        log("setTimeoutMs: " + timeoutMs)
        this.timeoutMs = timeoutMs
    }

    /**
     * Created on first access with onTimeout attached. doFinish also accesses it, so every
     * finishing task creates it.
     */
    private val timeoutTimer: IdleTimer by lazy {
        IdleTimer(timeoutMs, 1).also {
            it.event.add(onTimeout)
        }
    }

    private val onTimeout = EventListener<Event> {
        log("onTimeout:")
        // A tick that arrives after the task has finished is ignored.
        if (!isRunning) return@EventListener
        val e = RsError("error", Localizer.translate("Update error"))
        e.details = "Timeout expired, ms=" + timeoutMs
        errorFinish(e)
    }

    init {
        threadController = ThreadUtils.backgroundThread
        name = "WeatherLoadTask, request=" + request.requestId
        label = Localizer.translate("Updating weather")
        // A missing clientItem is reported, but construction continues.
        if (request.clientItem == null) {
            CrashReporter.setStringKey("request", "" + request)
            CrashReporter.recordException(IllegalStateException("clientItem missing"))
        }
    }

    private val logTag = "WeatherLoadTask@" + hashCode().toString()

    private val onCacheRecordLoadFinish = Task2.TaskFinishCallback {
        // A task cancelled while the cache record was loading stops here and never downloads.
        if (this.isCancelled) return@TaskFinishCallback

        val task = it.task as WeatherCacheRecordLoadTask
        val record = task.record
        onCacheRecordReady(record)
    }

    private fun attachToPendingTask(): Boolean {

        val pendingTask = WeatherManager.findWeatherTask(request.locationId, requestId = request.requestId, providerId = request.providerId)

        if (pendingTask != null) {
            log("doStart: found a pending task " + pendingTask)
            // Join rule: a request that ignores the local cache may only join a task that also
            // ignores it. Example: this request has ignoreLocalCache=true and the pending one has
            // false, so the pending task is cancelled and this task loads by itself.
            if (!request.ignoreLocalCache || pendingTask.request.ignoreLocalCache) {
                // When a timeout is set, it also covers the time spent waiting for the pending
                // task.
                if (timeoutMs != 0L) {
                    startTimeoutTimer()
                }
                this.pendingTask = pendingTask
                pendingTask.onProgressSignal.add(this.onPendingLoadProgress)
                pendingTask.onFinishSignal.add(this.onPendingLoadFinish)
                log("doStart: waiting for pending task to finish")
                return true
            }
            pendingTask.cancel()
            log("doStart: cancelling a pending task")
        }

        return false
    }

    private val onPendingLoadProgress = EventListener<Event2> {
        val e = it as TaskEvent
        progress(e.progress, e.total)
    }

    private val onPendingLoadFinish = EventListener<Event2> {
        val pendingTask = this.pendingTask ?: throw IllegalStateException("Required value was null.")
        // If the followed task was cancelled, this task cancels itself, but only while it is still
        // running.
        if (pendingTask.isCancelled) {
            if (isRunning) cancel()
            return@EventListener
        }
        val e = pendingTask.error
        if (e == null) {
            done()
        } else {
            errorFinish(e)
        }
    }

    private fun downloadWeather() {
        log("downloadWeather:")
        if (timeoutMs != 0L) {
            startTimeoutTimer()
        }

        val task = WeatherDownloadTask(request)

        task.name = "WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId
        task.onProgressSignal.add(this.onWeatherDownloadProgress)
        task.onFinishSignal.add(this.onWeatherDownloadFinish)
        downloadTask = task
        task.start()
    }

    private val onWeatherDownloadProgress = EventListener<Event2> {
        if (this.isCancelled) return@EventListener
        val e = it as TaskEvent
        this.progress(e.progress, e.total)
    }

    private val onWeatherDownloadFinish = EventListener<Event2> {
        val task = (it as TaskEvent).task as WeatherDownloadTask
        val e = task.error
        log("onWeatherDownloadFinish: success=" + task.isSuccess + ", url=" + task.url)
        // A download error is passed on even after cancellation. Success completes the task only
        // if it was not cancelled.
        if (e != null) {
            this.errorFinish(e)
        } else if (!this.isCancelled) {
            this.done()
        }
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        log("onCacheRecordReady: record=" + record)
        if (record != null) {
            val isUpdated = record.isUpdated()
            var updated = isUpdated
            // Example: a record that is not updated, a downloadDelay of 60000, and a download at
            // T. At T+30000 the record counts as updated; at T+70000 a download follows.
            if (!isUpdated && request.downloadDelay != 0L) {
                val downloadTime = record.getDownloadTimeAsDate()
                if (!TimeUtils.isUnset(downloadTime)) {
                    if (TimeUtils.nowGmt() < downloadTime + request.downloadDelay) {
                        updated = true
                        log("onCacheRecordReady: updated is true because of downloadDelay")
                    }
                }
            }
            // A manual request whose record was downloaded less than 5000 ms ago completes at
            // once, whatever its error state.
            if (request.manual && TimeUtils.nowGmt() - record.getDownloadTimeAsDate() < 5000) {
                done()
                return
            }
            // A fresh record without error is enough only when the local cache is not ignored.
            // Otherwise the code falls through to the network.
            if (updated && record.error == null) {
                if (!request.ignoreLocalCache) {
                    done()
                    return
                }
            }
        }
        // Reached when there is no usable record or the cache is ignored, so a connection is
        // required.
        if (!NetworkMonitor.instance.isConnected) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        log("before downloadWeather(), ignoreLocalCache=" + request.ignoreLocalCache + ", record=" + record + ", error=" + record?.error + ", gmtNow=" + TimeUtils.nowGmt())
        downloadWeather()
    }

    /**
     * Both callers check timeoutMs first. Calling reset before start restarts the countdown from
     * zero.
     */
    private fun startTimeoutTimer() {
        if (timeoutMs == 0L) {
            throw RuntimeException("myTimeoutMs is 0")
        }

        timeoutTimer.reset()
        timeoutTimer.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        val t = downloadTask
        // Listeners are removed before cancel, so cancelling the download cannot re-enter
        // onWeatherDownloadFinish.
        if (t != null) {
            t.onProgressSignal.remove(this.onWeatherDownloadProgress)
            t.onFinishSignal.remove(this.onWeatherDownloadFinish)
            if (!t.isFinished) t.cancel()
        }

        timeoutTimer.event.remove(onTimeout)
        timeoutTimer.stop()

        val pendingTask = this.pendingTask
        // Only a task that called handleWeatherTaskLaunch reports its finish. Tasks that joined
        // another task just detach from it.
        if (pendingTask == null) {
            WeatherManager.handleWeatherTaskFinish(e)
        } else {
            pendingTask.onProgressSignal.remove(this.onPendingLoadProgress)
            pendingTask.onFinishSignal.remove(this.onPendingLoadFinish)
            this.pendingTask = null
        }
        downloadTask = null
    }

    /**
     * Returns true when the cache is ignored, no record exists, or the record is stale or has an
     * error. downloadDelay is not considered here.
     */
    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) {
            return true
        }
        // willCreate=false keeps this check from adding a record to the cache.
        val record = WeatherManager.getCache().getRecord(request = request, willCreate = false) ?: return true

        return !(record.isUpdated() && record.error == null)

    }

    override fun doStart() {
        log("doStart: " + request)
        ThreadUtils.backgroundThread.ensureStarted()
        // The pending-task check comes before registration, so a joining task is never registered
        // with WeatherManager. The cache load's callback then drives onCacheRecordReady.
        if (attachToPendingTask()) return

        log("doStart: starting cache record load task")
        WeatherManager.handleWeatherTaskLaunch(this)
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = this.onCacheRecordLoadFinish
        task.start()

    }

    override fun toString(): String {
        return "[WeatherLoadTask] " + request + ", uin=" + uin
    }

    override fun log(message: String) {
        // Logging is disabled
    }

    companion object {
        /**
         * A value of 0 means the timeout timer is never started.
         */
        private const val DEFAULT_TIMEOUT = 0L; // no timeout
    }
}
