/*
 * Keeps the app-wide choice of weather provider for each request kind and tracks the weather load
 * tasks that are running, with most access asserted to the background thread. A provider id is set
 * by setProviderId or readJson, and the resolve methods fall back to first-home providers and then
 * to fixed defaults. Each change calls invalidate, and apply then dispatches onChange once. Load
 * tasks enter taskPool through handleWeatherTaskLaunch and leave through handleWeatherTaskFinish,
 * which forwards the event on onWeatherTaskFinish. Download results are validated, passed to the
 * weather cache and kept in a one-minute history of successful urls, which
 * checkDuplicateAutoDownload uses to report repeated downloads.
 */
package yo.lib.mp.model.weather

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.ThreadUtils as Threads
import app.core.TimeUtils
import app.util.StringUtils
import app.util.UrlUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.AppStorage
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.NewTaskEvent
import yo.lib.mp.model.weather.cache.WeatherCache

object WeatherManager {
    const val MAX_AGE = "maxAge"

    var onNewTask = Signal<Event2>()
    @JvmField
    var onChange = Signal<Event2>()
    @JvmField
    var onWeatherTaskFinish = Signal<Event2>()

    /**
     * When true, the providers of the first home location serve as the default providers.
     */
    @JvmField
    var firstHomeProviderIsDefault: Boolean = true

    @JvmField
    val CURRENT_PROVIDERS: Array<String> = arrayOf(
        WeatherRequest.PROVIDER_METAR,
        WeatherRequest.PROVIDER_FORECA_NOWCASTING,
        WeatherRequest.PROVIDER_FORECA,
        WeatherRequest.PROVIDER_METNO,
        WeatherRequest.PROVIDER_OWM)

    @JvmField
    val DEBUG_FORECAST_PROVIDERS: Array<String> = arrayOf(
        WeatherRequest.PROVIDER_METNO,
        WeatherRequest.PROVIDER_FORECA,
        WeatherRequest.PROVIDER_OWM)

    @JvmField
    val FORECAST_PROVIDERS: Array<String> = arrayOf(
        WeatherRequest.PROVIDER_METNO,
        WeatherRequest.PROVIDER_FORECA,
        WeatherRequest.PROVIDER_OWM)

    /**
     * Display names keyed by provider id, built on first lookup. Ids with no entry, such as
     * PROVIDER_AERIS, PROVIDER_PWS or PROVIDER_DEFAULT, make getProviderName return null.
     */
    private val ourProviderIdToName by lazy {
        hashMapOf(
            WeatherRequest.PROVIDER_METAR to "METAR",
            WeatherRequest.PROVIDER_METNO to "met.no",
            WeatherRequest.PROVIDER_OWM to "Open Weather Map",
            WeatherRequest.PROVIDER_NWS to "National Weather Service",
            WeatherRequest.PROVIDER_FORECA to "Foreca",
            WeatherRequest.PROVIDER_FORECA_NOWCASTING to "Nowcasting"
        )
    }

    /**
     * Only two providers have short names here, so getShortProviderName falls back to the full
     * name for every other id.
     */
    private val ourProviderIdToShortName by lazy {
        hashMapOf(
            WeatherRequest.PROVIDER_OWM to "OWM",
            WeatherRequest.PROVIDER_NWS to "NWS"
        )
    }

    /**
     * Dirty flag: invalidate sets it and apply clears it, so several changes followed by one apply
     * produce a single onChange dispatch.
     */
    private var isInvalid = false
    /**
     * Null means no provider has been chosen for the current request kind, and resolveProviderId
     * then falls back to the defaults. readJson stores an empty string as null.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null

    /**
     * One successful download: when it finished, its url with the nocache and citem params
     * removed, and the removed citem value kept separately for crash reports.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }

    const val CURRENT_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METAR

    const val FORECAST_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METNO

    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set
    /**
     * Created in init and reachable only through getCache, which asserts the background thread.
     */
    private val cache: WeatherCache
    /**
     * Load tasks that are running. They are added on launch and removed on finish, and
     * findWeatherTask scans the list in order.
     */
    private val taskPool = ArrayList<WeatherLoadTask>()
    val weatherCachePath = "${AppStorage.cacheDir}/weather"

    /**
     * Recent successful server requests, used to detect duplicate downloads.
     */
    private val successfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()

    @JvmField
    val userWeather = UserWeather()

    private var usaForecastProviderId = WeatherRequest.PROVIDER_NWS

    /**
     * A user weather change marks the cache pending, then calls invalidate and apply together, so
     * onChange is always dispatched.
     */
    private val onUserWeatherChange: EventListener<UserWeather?> = EventListener { e ->
        val cache = getCache()
        cache.userWeatherPending()
        invalidate()
        apply()
    }

    init {
        cache = WeatherCache(weatherCachePath)
        userWeather.onChange.add(onUserWeatherChange)
    }

    @JvmStatic
    fun getCache(): WeatherCache {
        Threads.getBackgroundThread().assertThread()
        return cache
    }

    /**
     * Only CURRENT maps to METAR. Every other id, including NOWCASTING or an unknown id, gets
     * METNO. Unlike getProviderId, this method neither checks the thread nor throws.
     */
    fun getDefaultProviderId(requestId: String): String {
        if (requestId == WeatherRequest.CURRENT) return CURRENT_PROVIDER_DEFAULT
        return FORECAST_PROVIDER_DEFAULT
    }

    @JvmStatic
    fun getProviderId(requestId: String): String? {
        Threads.getBackgroundThread().assertThread()
        // NOWCASTING always returns the fixed nowcasting provider and cannot be set. Any id other
        // than the three listed throws, and so do the resolve methods that call this one.
        return when (requestId) {
            WeatherRequest.CURRENT -> currentProviderId
            WeatherRequest.FORECAST -> forecastProviderId
            WeatherRequest.NOWCASTING -> WeatherRequest.PROVIDER_FORECA_NOWCASTING
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
    }

    /**
     * Reports the same non-manual url being requested successfully twice within a minute.
     */
    private fun checkDuplicateAutoDownload(url: String) {
        val citem = UrlUtils.getUrlParam(url, "citem")
        // The url is normalised the same way as in handleWeatherDownloadTaskFinish, so it can
        // match the url stored in a history entry.
        val cleanUrl = StringUtils.removeUrlParam(StringUtils.removeNoCache(url), "citem")
        val dtS = TimeUtils.currentTimeMillis()
        val i = successfulServerRequestHistory.iterator()
        while (i.hasNext()) {
            val item = i.next()
            val dtP = dtS - item.timestamp
            // Old entries are pruned during the scan, so only the last minute of history is kept.
            // For example, an entry stored at t=1000 is removed at t=62000 because 61000 > 60000.
            if (dtP > (60 * 1000)) {
                i.remove()
                continue
            }
            // A url containing "manual" anywhere is exempt. A match only records a non-fatal
            // exception along with context keys, and the download still goes ahead.
            if (cleanUrl == item.url && cleanUrl.indexOf("manual") == -1) {
                val crashReporter = CrashReporter
                crashReporter.setStringKey("prev.timestamp", TimeUtils.formatTimestamp(item.timestamp))
                crashReporter.setStringKey("prev.url", item.url)
                crashReporter.setStringKey("prev.citem", item.citem)
                crashReporter.setStringKey("url", cleanUrl)
                crashReporter.setStringKey("citem", citem)
                crashReporter.setStringKey("gmtNow", TimeUtils.formatTimestamp(dtS))
                crashReporter.recordException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }

    @JvmStatic
    fun getProviderName(requestId: String, providerId: String?): String? {
        // Falls back to the default provider's name when providerId is null or has no display
        // name. For example, ("current", "pws") finds no name and yields "METAR".
        val result = providerId?.let { getProviderName(it) }
        return result ?: getProviderName(getDefaultProviderId(requestId))
    }

    @JvmStatic
    fun getProviderName(id: String): String? {
        return ourProviderIdToName.get(id)
    }

    @JvmStatic
    fun getShortProviderName(id: String): String? {
        return ourProviderIdToShortName.get(id) ?: getProviderName(id)
    }

    @JvmStatic
    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        Threads.getBackgroundThread().assertThread()
        return findWeatherTask(locationId, requestId, providerId) != null
    }

    /**
     * Returns the first home provider when it serves as the default, otherwise the default id for the requestId.
     */
    @JvmStatic
    fun resolveDefaultProviderId(requestId: String): String {
        val firstHomeProviders = firstHomeWeatherProviders
        // The first home provider is used only when the flag is on, the providers object exists
        // and it returns a non-null id for this requestId.
        if (firstHomeProviderIsDefault && firstHomeProviders != null) {
            val providerId = firstHomeProviders.getProvider(requestId)
            if (providerId != null) {
                return providerId
            }
        }
        return getDefaultProviderId(requestId)
    }

    /**
     * Resolve provider which should be used.
     * If client dictates provider, its id matters, otherwise default id for the requestId is returned.
     */
    @JvmStatic
    fun resolveProviderId(requestId: String): String {
        Threads.getBackgroundThread().assertThread()
        // The resolution order is an explicit client choice, then the first home provider, then
        // the fixed default.
        return getProviderId(requestId) ?: resolveDefaultProviderId(requestId)
    }

    @JvmStatic
    fun setProviderId(requestId: String, id: String?) {
        // An empty string is rejected because null already means "no choice". The check runs
        // before the thread assertion.
        require(id != "") { "id cannot be an empty String" }
        Threads.getBackgroundThread().assertThread()
        when (requestId) {
            WeatherRequest.CURRENT -> {
                // An unchanged value returns early, so no onChange is dispatched.
                if (currentProviderId == id) return
                currentProviderId = id
            }
            WeatherRequest.FORECAST -> {
                if (forecastProviderId == id) return
                forecastProviderId = id
            }
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        // onChange is dispatched synchronously, before setProviderId returns.
        invalidate()
        apply()
    }

    private fun validateDownloadTaskInput(task: WeatherDownloadTask): Boolean {
        // Failed or cancelled results pass unchecked. A successful task must carry json, otherwise
        // checkNotNull throws.
        if (!task.isSuccess) return true
        val weather = checkNotNull(task.json).jsonObject
        val weatherObj = JsonHelpers.getObject(weather, "weather")
        // A missing "weather" object throws in debug builds. In release builds it is recorded to
        // the crash reporter, and false tells the caller to skip caching.
        if (weatherObj == null) {
            val msg = "weather is null"
            val error = IllegalStateException(msg)
            val crashReporter = CrashReporter
            crashReporter.setStringKey("json", weather.toString())
            crashReporter.setStringKey("response.data", task.debugGetData())
            crashReporter.setStringKey("url", task.url)
            if (BuildConfig.DEBUG) throw error
            crashReporter.recordException(error)
            return false
        }
        val url = task.url
        // This check runs only in debug builds and only for forecast results. Every cloud value
        // and precipitation intensity must be one of the listed strings, and any other value
        // throws along with the url. Missing values are allowed.
        if (BuildConfig.DEBUG && WeatherRequest.FORECAST == task.request.requestId) {
            JsonHelpers.getArray(JsonHelpers.getObject(weatherObj, "intervals"), "interval")?.let { intervals ->
                intervals.let {
                    val n = it.size
                    for (i in 0 until n) {
                        val interval = it.get(i) as JsonObject
                        val clouds = JsonHelpers.getString(JsonHelpers.getObject(interval, "sky/clouds"), "value")

                        if (clouds != null
                            && "clear" != clouds
                            && "fair" != clouds
                            && "partlyCloudy" != clouds
                            && "mostlyCloudy" != clouds
                            && "overcast" != clouds
                        ) {
                            throw RuntimeException("unexpected cloud value, value=\"$clouds\"\nurl=$url")
                        }
                        val sky = JsonHelpers.getObject(interval, "sky/precipitation")
                        if (sky != null) {
                            val intensity = JsonHelpers.getString(sky, "intensity")
                            if (intensity != null
                                && "unknown" != intensity
                                && "heavy" != intensity
                                && "regular" != intensity
                                && "light" != intensity
                            ) {
                                throw RuntimeException("unexpected intensity value, value=\"$intensity\"\nurl=$url")
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    fun apply() {
        if (!isInvalid) return
        // The flag is cleared before dispatching, so a listener that invalidates and applies
        // during the dispatch starts a new cycle.
        isInvalid = false
        onChange.dispatch(Event2(Event2.changeType()))
    }

    /**
     * Replaces any existing providers object and invalidates without calling apply, so the caller
     * must call apply before listeners are notified.
     */
    fun createFirstHomeWeatherProviders(locationId: String?): FirstHomeWeatherProviders {
        val result = FirstHomeWeatherProviders(this, locationId)
        firstHomeWeatherProviders = result
        invalidate()
        return result
    }

    fun findWeatherTask(locationId: String, requestId: String, providerId: String?): WeatherLoadTask? {
        Threads.getBackgroundThread().assertThread()
        val n = taskPool.size
        for (i in 0 until n) {
            val all = taskPool.get(i)
            val request = all.request
            if (request.locationId != locationId) continue
            if (request.requestId != requestId) continue
            // All three fields must match exactly. A null providerId matches only requests whose
            // providerId is also null, and the first match is returned.
            if (providerId != request.providerId) continue
            return all
        }
        return null
    }

    fun getUsaForecastProviderId(): String {
        Threads.getBackgroundThread().assertThread()
        return usaForecastProviderId
    }

    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        // Cancelled tasks are ignored completely: the cache is not updated and the history is not
        // changed.
        if (task.isCancelled) return
        val validInput = validateDownloadTaskInput(task)
        if (!validInput) return

        val cache = getCache()
        // Failed downloads reach the cache as well, because validation lets failures through.
        cache.afterWeatherDownload(task)

        val url = task.url
        val citem = UrlUtils.getUrlParam(url, "citem")
        val cleanUrl = StringUtils.removeUrlParam(StringUtils.removeNoCache(url), "citem")
        if (task.isSuccess) {
            val item = ServerRequestHistoryItem()
            item.timestamp = TimeUtils.currentTimeMillis()
            item.url = cleanUrl
            item.citem = citem
            successfulServerRequestHistory.add(item)
        } else if (task.error != null) {
            val i = successfulServerRequestHistory.iterator()
            while (i.hasNext()) {
                val item = i.next()
                if (cleanUrl == item.url) {
                    i.remove()
                }
            }
        }
    }

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        // Runs at the start of a download, before its own result is added to the history at
        // finish.
        checkDuplicateAutoDownload(task.url)
    }

    fun handleWeatherTaskFinish(e: TaskEvent) {
        Threads.getBackgroundThread().assertThread()
        val task = e.task as WeatherLoadTask
        // The task is removed from the pool even when cancelled. A task that is missing from the
        // pool is only logged, and the event is still processed.
        val index = taskPool.indexOf(task)
        if (index != -1) {
            taskPool.removeAt(index)
        } else {
            Logger.severe("WeatherManager.onWeatherTaskFinish(), index not found")
        }

        if (task.isCancelled) return

        if (task.error != null) {
            Logger.info("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }
        onWeatherTaskFinish.dispatch(e)
    }

    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        Threads.getBackgroundThread().assertThread()
        // The task is added before onNewTask fires, so listeners already see it through isLoading
        // and findWeatherTask.
        taskPool.add(task)
        val e = NewTaskEvent(task)
        onNewTask.dispatch(e)
    }

    fun invalidate() {
        isInvalid = true
    }

    fun isClientDictatesProvider(requestId: String): Boolean {
        // Mirrors resolveProviderId without the final default, so this is false when only the
        // fixed default would apply. getProviderId asserts the thread and throws on unknown ids.
        var providerId = getProviderId(requestId)
        if (providerId == null && firstHomeProviderIsDefault) {
            providerId = firstHomeWeatherProviders?.getProvider(requestId)
        }
        return providerId != null
    }

    fun readJson(o: JsonObject?) {
        var value = JsonHelpers.getString(o, "currentProviderId");
        // An empty string is read back as null, matching the rule in setProviderId. readJson
        // neither invalidates nor applies.
        currentProviderId = if (value == "") null else value;

        value = JsonHelpers.getString(o, "forecastProviderId");
        forecastProviderId = if (value == "") null else value;

        // Replaces firstHomeWeatherProviders with whatever buildFromJson returns for the nested
        // object.
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonHelpers.getObject(o, "firstHomeProviders"));
    }

    fun setUsaForecastProviderId(value: String) {
        Threads.getBackgroundThread().assertThread()
        if (usaForecastProviderId == value) return
        usaForecastProviderId = value
        invalidate()
        apply()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelpers.putString(map, "currentProviderId", currentProviderId);
        JsonHelpers.putString(map, "forecastProviderId", forecastProviderId);

        val firstHomeWeatherProviders = firstHomeWeatherProviders
        // The "firstHomeProviders" key is written only when a providers object exists. Its content
        // is filled by that object's own writeJson.
        if (firstHomeWeatherProviders != null) {
            val o = mutableMapOf<String, JsonElement>();
            JsonHelpers.putObject(map, "firstHomeProviders", JsonObject(o));
            firstHomeWeatherProviders.writeJson(o);
        }
    }
}
