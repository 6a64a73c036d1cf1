/*
 * Keeps an in-memory map of weather records, keyed by location, request type and provider, and
 * fills it from finished weather downloads. afterWeatherDownload builds or updates a record, flags
 * it for saving, asks for a deferred validate run and dispatches onWeatherChange. The validate run
 * purges expired records and then writes every flagged record to its own JSON file under
 * weatherCachePath through a SaveTask. Only one SaveTask runs at a time; a save requested while
 * one runs is started again from onSaveTaskFinish. Map reads and writes check that they are on the
 * background thread.
 */
package yo.lib.mp.model.weather.cache

import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import json.asJsonObject
import json.asJsonPrimitive
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileFactory
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadBoundTask
import app.time.Clock
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCache(val weatherCachePath: String) {
    /**
     * Starts at 0, so the first purgeRecords call always scans the map.
     */
    private var lastPurgeGmt = 0L
    /**
     * Set when save() is called while a SaveTask is already running, so the finish listener knows
     * to start another one.
     */
    private var isSavePending = false
    /**
     * Purges before saving, so records that have just expired are not written.
     */
    private val onValidate: Action2 = object: Action2 {
        override fun run() {
            purgeRecords()
            save()
        }
    }
    /**
     * reschedule() on this asks for a run of onValidate on the background thread. Download
     * handlers, putRecord and userWeatherPending use it instead of saving directly.
     */
    private val validateAction: ThreadBoundTask = ThreadBoundTask(onValidate, "WeatherCache.validate", TimeUtils.getBackgroundThread())
    private var runningSaveTask: Task2? = null
    var onWeatherChange = Signal<Event2>()
    @JvmField
    var onSaveTaskLaunch = Signal<Event2>()

    private val recordMap = mutableMapOf<String, WeatherCacheRecord>()
    /**
     * Chains save runs. It detaches itself from the finished task. If a save was requested
     * meanwhile, it starts a fresh SaveTask with the records flagged since then; otherwise it
     * clears runningSaveTask so the next save() can start one.
     */
    private val onSaveTaskFinish = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            runningSaveTask?.onFinishSignal?.removeListener(this)
            if (isSavePending) {
                isSavePending = false
                Logger.info("restarting save task ...")
                runningSaveTask = SaveTask(findRecordsToSave()).also {
                    it.name = "myRunningSaveTask"
                    it.onFinishSignal.addListener(this)
                }
                runningSaveTask?.start()
            } else {
                runningSaveTask = null
            }
        }
    }
    /**
     * Clears each record's flag as the record is collected. A record is therefore written once per
     * flagging, whether or not its file write succeeds, until something flags it again.
     */
    private fun findRecordsToSave(): MutableList<WeatherCacheRecord> {
        val result: MutableList<WeatherCacheRecord> = ArrayList( this.recordMap.size)
        for (key in this.recordMap.keys) {
            val record = this.recordMap[key]!!
            if (record.isSavePending) {
                result.add(this.recordMap[key]!!)
                record.isSavePending = false
            }
        }
        return result
    }

    private fun log(message: String) {
        Logger.debug(LOG_TAG, message)
    }

    /**
     * Keeps the failure in the cache. The record is created if missing, so listeners and later
     * reads see the error and the time of the failed attempt. The change event is dispatched as
     * for a successful download.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val gmt = Clock.currentTimeMillis()
        val record = this.getRecord(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadTime(gmt)
            record.stationId = request.stationId
            record.isSavePending = true
        }
        this.validateAction.reschedule()
        val e = WeatherChangeEvent(request.locationId, request.requestId, request.providerId)
        this.onWeatherChange.dispatch(e)
    }

    /**
     * Throws when the response's weather.provider.id is missing. A requested "foreca-nowcasting"
     * that the server answers with another provider is only reported, and processing continues.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.json?.asJsonObject())
        val requestType = request.requestId
        val locationId = request.locationId
        val weather = json["weather"]?.asJsonObject()
        val weatherLocationId = LocationId.normalizeIdNotNull(request.locationId)
        val serverProviderId = JsonHelpers.getString(JsonHelpers.getObject(weather, "provider"), "id")
        if (serverProviderId == null) {
            CrashReporter.setStringKey("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        if (BuildConfig.DEBUG) {
            Logger.info("WeatherCache.onWeatherDownloadSuccess(), url=${task.url}")
        }
        val providerId = request.resolveProviderId()
        if (request.providerId == "foreca-nowcasting" && request.providerId != serverProviderId) {
            CrashReporter.setStringKey("serverProviderId", serverProviderId)
            CrashReporter.setStringKey("url", task.url)
            CrashReporter.recordException(IllegalStateException("requested foreca-nowcasting mismatch"))
        }
        // A "current" response can also carry a "nowcasting" block, which is stored as a separate
        // ForecastWeatherRecord under request type "nowcasting". Any other request type throws.
        when (requestType) {
            "current" -> {
                val r = CurrentWeatherRecord(weatherLocationId, requestType, providerId)
                r.readWeatherJson(weather)
                updateCache(request, json, r)
                val nowcastingJson = JsonHelpers.getObject(json, "nowcasting")
                if (nowcastingJson != null) {
                    // Keeps the caller's providerId, which may be null. putRecord then falls back
                    // to the record's resolved provider when building the key.
                    val nowcastingRequest = WeatherRequest(locationId, "nowcasting", request.providerId)
                    val r2 = ForecastWeatherRecord(weatherLocationId, "nowcasting", providerId)
                    r2.readNowcastingJson(weather, nowcastingJson)
                    updateCache(nowcastingRequest, json, r2)
                }
            }
            "forecast" -> {
                val r = ForecastWeatherRecord(weatherLocationId, requestType, providerId)
                r.readForecastJson(weather)
                r.url = task.url
                val updateTime = r.updateTime
                val gmt = Clock.currentTimeMillis()
                val gap = gmt - updateTime
                // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. For example, a forecast whose
                // updateTime is 50 hours old only logs a warning and is still cached.
                if (gap > 2 * 24 * 60 * 60 * 1000) {
                    Logger.warning("ForecastWeatherRecord update time is older than 2 days, updateTime=${updateTime}, gmt=${gmt}")
                }
                updateCache(request, json, r)
            }
            else -> throw IllegalArgumentException("Unknown request type $requestType")
        }
        // Runs after the records are stored. The cache update and the change event do not depend
        // on whether the location info is found.
        updateServerLocationInfo(task)
        validateAction.reschedule()
        val e = WeatherChangeEvent(locationId, requestType, providerId)
        onWeatherChange.dispatch(e)
    }

    /**
     * The only entry point for download results, and it must be called on the background thread.
     */
    fun afterWeatherDownload(task: WeatherDownloadTask) {
        TimeUtils.getBackgroundThread().checkThread()
        if (task.error != null) {
            onWeatherDownloadError(task)
        } else {
            onWeatherDownloadSuccess(task)
        }
    }

    /**
     * The key uses the request's providerId when set, otherwise the record's own. With
     * isSavePending the record is flagged and a validate run is requested. With isChangeEvent
     * listeners are told about the normalized location.
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, isSavePending: Boolean, isChangeEvent: Boolean): WeatherCacheRecord {
        TimeUtils.getBackgroundThread().checkThread()
        val providerId = request.providerId ?: record.providerId
        val locationId = LocationId.normalizeIdNotNull(request.locationId)
        val key = createCacheKey(locationId, request.requestId, providerId)
        recordMap[key] = record
        if (isSavePending) {
            record.isSavePending = true
            this.validateAction.reschedule()
        }
        if (isChangeEvent) {
            this.onWeatherChange.dispatch(WeatherChangeEvent(locationId, request.requestId, providerId))
        }
        return record
    }

    private fun purgeRecords() {
        TimeUtils.getBackgroundThread().checkThread()
        // Scans at most once per CURRENT_WEATHER_EXPIRATION_MS (86,400,000 ms, one day).
        if (TimeUtils.currentTimeMillis() - this.lastPurgeGmt < CURRENT_WEATHER_EXPIRATION_MS) return
        var count = 0
        val iterator = this.recordMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val record = this.recordMap[entry.key]!!
            // Forecast records live 432,000,000 ms (five days) from their download time, and all
            // others live one day. For example, a forecast downloaded three days ago stays, while
            // a current record downloaded 25 hours ago is removed.
            val expirationMs = if (record.requestId == "forecast") FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
            if (TimeUtils.currentTimeMillis() - record.getDownloadTimeAsDate() < expirationMs) continue
            // Removing through the iterator lets entries be dropped while the map is being walked.
            iterator.remove()
            count++
        }
        this.lastPurgeGmt = TimeUtils.currentTimeMillis()
        if (count != 0) {
            Logger.log(LOG_TAG, "purgeRecords: purged $count. Record count ${this.recordMap.size}")
        }
    }

    private fun save() {
        Logger.log(LOG_TAG, "WeatherCache.save()")
        TimeUtils.getBackgroundThread().checkThread()
        // Records stay flagged here, so the chained SaveTask started from onSaveTaskFinish picks
        // them up.
        if (runningSaveTask != null)
        {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        runningSaveTask = SaveTask(findRecordsToSave()).also {
            it.name = "myRunningSaveTask"
            it.onFinishSignal.addListener(onSaveTaskFinish)
        }
        runningSaveTask?.start()
    }

    /**
     * When httpHeaders is absent, the record is neither updated nor stored and only a log line is
     * written. The caller still dispatches its change event.
     */
    private fun updateCache(request: WeatherRequest, json: JsonObject, record: WeatherCacheRecord) {
        val gmt = Clock.currentTimeMillis()
        val httpHeaders = json["httpHeaders"]?.asJsonObject()
        if (httpHeaders == null) {
            Logger.severe("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // Stays -1 when maxAge is missing or not an integer. Both cases are reported to
        // CrashReporter but do not stop the update.
        var maxAge = -1 // error condition
        val maxAgeJsonPrimitive = httpHeaders["maxAge"]?.asJsonPrimitive()
        val maxAgeString = maxAgeJsonPrimitive?.content
        var maxAgeProvided = false
        if (maxAgeJsonPrimitive != null && maxAgeString != null) {
            maxAgeProvided = true
            try {
                maxAge = maxAgeString.toInt()
            } catch (e: NumberFormatException) {
                val e = IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error")
                CrashReporter.recordException(e)
            }
        }
        if (!maxAgeProvided) {
            val e = IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing")
            CrashReporter.recordException(e)
        }
        // Caps the server age at MAX_AGE_LIMIT_SEC. For example, maxAge "172800" becomes 86400.
        if (maxAge > MAX_AGE_LIMIT_SEC) {
            Logger.analyticsAssert("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAge")
            maxAge = MAX_AGE_LIMIT_SEC
        }
        record.error = null
        record.setSuccessfulDownloadTime(gmt)
        record.setDownloadTime(gmt)
        record.expireAgeSec = maxAge
        record.stationId = request.stationId
        // Flagged directly, while putRecord below is told not to flag or dispatch, because the
        // calling download handler requests the validate run and sends the event itself.
        record.isSavePending = true
        putRecord(request, record, false, false)
    }

    /**
     * Records the provider and, for "current", the station the server chose. It does this only for
     * fields the request left null, so explicit choices are not overwritten.
     */
    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.json?.asJsonObject())
        val requestType = request.requestId
        val locationId = request.locationId
        val providerId = request.resolveProviderId()
        val weather = json["weather"]?.asJsonObject()
        // Station info is read only from "current" responses.
        val serverStationInfo = if (requestType == "current") StationInfo.fromJson(JsonHelpers.getObject(weather, "station")) else null
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info == null) {
            Logger.warning("WeatherManager.updateLocationInfo(), info missing, id=${locationId}")
            return
        }
        val serverInfo = info.serverInfo
        if (requestType == "current") {
            if (request.providerId == null) serverInfo.setProviderId("current", providerId)
            if (request.stationId == null) serverInfo.stationInfo = serverStationInfo
        } else if (requestType == "forecast") {
            if (request.providerId == null) serverInfo.setProviderId("forecast", providerId)
        }
        // Applies the server info and marks the location's server part as changed only when
        // serverInfo reports itself invalid.
        if (serverInfo.isInvalid) {
            serverInfo.apply()
            info.requestDelta().setServer(true)
            info.apply()
        }
    }

    /**
     * Loads the record through WeatherCacheRecordLoadTask rather than the map. When the task
     * finishes, the callback, if any, receives whatever the task's record holds.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                callback?.run(task.record)
            }
        }
        task.start()
    }

    class WeatherChangeEvent(
        /**
         * Location ID of the weather which changed
         */
        var locationId: String,

        /**
         * Weather request ID, e.g. "current", "forecast", "nowcasting".
         */
        var requestId: String,

        /**
         * Weather provider ID.
         */
        var providerId: String?) : Event2("change")

    /**
     * Returns the mapped record when the key exists. Otherwise, with willCreate, it builds a
     * record through WeatherCacheRecordLoadTask.buildCacheRecord and stores it without flagging it
     * for saving or dispatching an event. Without willCreate it returns null.
     */
    fun getRecord(request: WeatherRequest, willCreate: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveProviderId()
        TimeUtils.getBackgroundThread().checkThread()
        /**
         * Unlike putRecord, this key is built from the request's locationId as given, not
         * normalized, and from the resolved provider.
         */
        val key = createCacheKey(request.locationId, request.requestId, providerId)
        if (recordMap.containsKey(key)) {
            return recordMap[key]
        }
        var record = recordMap[key]
        if (record == null && willCreate) {
            record = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            recordMap[key] = record
        }
        return record
    }

    /**
     * Always dispatches a change event, but does not flag the record for saving or request a
     * validate run.
     */
    fun putRecord(record: WeatherCacheRecord) {
        TimeUtils.getBackgroundThread().checkThread()
        val key = createCacheKey(LocationId.normalizeIdNotNull(record.locationId), record.requestId, record.providerId)
        recordMap[key] = record
        this.onWeatherChange.dispatch(WeatherChangeEvent(record.locationId, record.requestId, record.providerId))
    }

    /**
     * Builds one write task per record, plus one for the user weather when that is flagged, at
     * construction time. The JSON text is therefore taken from the records as they are when save()
     * runs.
     */
    private inner class SaveTask(records: List<WeatherCacheRecord>): CompositeTask() {
        init {
            val n = records.size
            for (i in 0..<n) {
                val record = records[i]
                val folder = LocalDirectory(weatherCachePath)
                // Called for every record. When the list is empty, the folder is never created
                // here.
                folder.mkdirs()
                val file = LocalDirectory(weatherCachePath + "/" + createCacheFileName(record))
                val data = JsonHelpers.toJsonTextWithDefaults(record.toJson())
                val saveTask = FileFactory.createWriteTask(file.absolutePath, data)
                // A failed write is only logged; the record's flag was already cleared in
                // findRecordsToSave.
                saveTask.onFinishCallback = object : Task2.TaskFinishCallback {
                    override fun onFinish(event: TaskEvent) {
                        val error = saveTask.error
                        if (error != null) {
                            Logger.severe("WeatherCache.SaveTask, error...\n${error}")
                        }
                    }
                }
                add(saveTask)
            }
            val userWeather = WeatherManager.userWeather
            if(userWeather.isSavePending()) {
                // Clears the flag at construction, before the file is written.
                userWeather.setSavePending(false)
                val path = weatherCachePath + "/" + USER_WEATHER_FILE_NAME
                val data = JsonHelpers.toJsonTextWithDefaults(userWeather.toJson())
                add(FileFactory.createWriteTask(path, data))
            }
        }
        /**
         * Announces the launch through onSaveTaskLaunch before the child write tasks start.
         */
        override fun doStart() {
            val e = TaskEvent(TaskEvent.Type.START)
            e.target = this
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }
    }

    /**
     * Requests a validate run, so the next SaveTask also writes the pending user weather.
     */
    fun userWeatherPending() {
        validateAction.reschedule()
    }

    companion object {
        const val USER_WEATHER_FILE_NAME = "user_weather.json"
        private const val LOG_TAG = "WeatherCache"
        const val CURRENT_WEATHER_EXPIRATION_MS: Long = 86400000
        const val FORECAST_WEATHER_EXPIRATION_MS: Long = 432000000
        private const val MAX_AGE_LIMIT_SEC = 86400 // 1 days
        const val CACHE_FILE_EXTENSION = ".json"

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val key = createCacheKey(locationId, requestId, providerId)
            val hasGn = key.startsWith("gn:")
            val name = if (hasGn) key.replace("gn:", "") else key
            return "$name$CACHE_FILE_EXTENSION"
        }

        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(record.locationId, record.requestId, record.providerId)
        }

        /**
         * The location part goes through LocationId.stripGn. A null providerId is left out, so
         * "123_forecast" and "123_forecast_foreca" are separate entries.
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            val wgid = LocationId.stripGn(locationId)
            var key = "${wgid}_${requestId}"
            if (providerId != null) {
                key += "_$providerId"
            }
            return key
        }
    }
}
