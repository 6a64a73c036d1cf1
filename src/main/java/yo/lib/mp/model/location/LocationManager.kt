/*
 * Keeps the program's locations: the selected id, what "#home" stands for, and an ordered recents
 * list with favorites kept at its head. "#home" is resolved in a fixed order: the geo-located id
 * if geolocation is on, then the fixed home id, then the IP-detected id, then a built-in default
 * id. Mutators record changes by calling requestDelta(), which lazily creates one
 * LocationManagerDelta and schedules a repository JSON write. apply() later dispatches that
 * pending delta once through onChange and clears it. requestDelta() checks isStarted, so most
 * mutators test isStarted first, and start() must run before any change is gathered; start() also
 * turns on the thread assertion used by almost every member. The same state drives weather request
 * building, provider id resolution and a cache search over visited geo-locations.
 */
package yo.lib.mp.model.location

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.TaskEvent
import app.time.IdleTimer
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManager {
    @JvmField
    var onChange = Signal<Event2>()
    @JvmField
    var onStart = Signal<Any?>()

    @JvmField
    val repository = LocationRepository(this)

    /**
     * Built from this manager on first access, not at construction.
     */
    val loadTask by lazy { LocationManagerLoadTask(this) }

    /**
     * While geolocation is watched, its onLastGeoLocationChange signal drives home selection. Its
     * getVisitedLocationIds() list is what the transient weather search walks.
     */
    val geoLocationMonitor = GeoLocationMonitor(this)
    /**
     * Its location id is the first choice for "#home" when isGeoLocationEnabled is true.
     * resetHomeToDefault() also writes the default id and coordinates into it.
     */
    val geoLocationInfo = GeoLocationInfo()

    /**
     * Ordered recent ids. Favorites occupy a prefix, so index 0 is returned by recentLocation, and
     * purging works from the tail.
     */
    private var _recentLocations: ArrayList<String> = ArrayList<String>()
    var recentLocations: ArrayList<String>
        get() {
            assertThread()
            return _recentLocations
        }
        set(value) {
            // Replaces the list only and does not assert the thread. recentLocationMap is left as
            // is, so a caller must keep the two collections in step.
            _recentLocations = value
        }

    /**
     * Favorite flag for each recent id. Each id in recentLocations is expected to have an entry
     * here: debug builds of addRecent check both collections after inserting, and isFavorite and
     * purgeOldRecents cast the lookup result without a null check.
     */
    internal val recentLocationMap: HashMap<String, RecentLocation> = HashMap<String, RecentLocation>()

    /**
     * Defaults to 15000 metres. The setter returns early on an equal value and raises no delta.
     */
    var transientWeatherRadiusMeters = 15000L
        set(value) {
            assertThread()
            if (field == value) return
            field = value
        }

    /**
     * Starts as "#home" and holds the id exactly as passed to selectLocation, so it may be "#home"
     * rather than a resolved id.
     */
    private var _selectedId: String = "#home"
    var selectedId: String
        get() {
            assertThread()
            return _selectedId
        }
        /**
         * Written by selectLocation after its recents bookkeeping, and before the selection delta
         * is requested.
         */
        internal set(value) {
            assertThread()
            _selectedId = value
        }

    private var _fixedHomeId: String? = null
    /**
     * Setting a new non-null id while an old one is set moves the old home into recents through
     * addRecent and, once started, flags a full refresh. Example: "gn:1" replaced by "gn:2" puts
     * "gn:1" right after the favorites. Any change while started also flags home.
     */
    var fixedHomeId: String?
        get() {
            assertThread()
            return _fixedHomeId
        }
        set(value) {
            assertThread()
            if (_fixedHomeId == value) return
            if (value == null) {
                // A null value is reported but still stored, which resetHomeToDefault relies on to
                // make "#home" fall back to the IP or default id.
                CrashReporter.recordException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
            }
            val oldHomeId = _fixedHomeId
            _fixedHomeId = value
            if (value != null && oldHomeId != null) {
                addRecent(oldHomeId)
                if (isStarted) {
                    requestDelta().setAll(true)
                }
            }
            if (isStarted) {
                requestDelta().home = true
            }
        }

    /**
     * Records whether the listeners are attached. updateGeoLocationWatching compares it with
     * isGeoLocationEnabled, so repeated calls neither add listeners twice nor request monitoring
     * twice.
     */
    private var isMonitoringGeoLocation = false

    var isGeoLocationEnabled: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            // Before start() the value is only stored; start() calls updateGeoLocationWatching
            // later, so watching catches up.
            field = value
            if (isStarted) {
                requestDelta().home = true
                updateGeoLocationWatching()
            }
        }

    /**
     * start() sets this to true. The flag is pushed into ipLocationInfo if one exists, into
     * geoLocationInfo and into the repository. Until it is true, assertThread() does nothing.
     */
    var isMainThreadProtectionEnabled = false
        set(value) {
            field = value
            ipLocationInfo?.setMainThreadProtectionEnabled(value)
            geoLocationInfo.setMainThreadProtectionEnabled(value)
            repository.isMainThreadProtectionEnabled = value
        }

    /**
     * start() sets this before anything else, so requestDelta() can pass its check during the rest
     * of start().
     */
    var isStarted = false
    /**
     * The pending change set. Null means apply() has nothing to dispatch.
     */
    internal var delta: LocationManagerDelta? = null

    /**
     * A 60000 ms IdleTimer created and started by start(). dispose() stops it and clears it.
     */
    var liveTimer: IdleTimer? = null
        get() {
            assertThread()
            return field
        }

    /**
     * dispose() disposes it but keeps the reference.
     */
    var locationInfoDownloader: LocationInfoDownloader? = null

    /**
     * Set by startIpLocationDetectTask(). Cleared when the task finishes successfully or when
     * dispose() cancels it.
     */
    private var _ipLocationDetectTask: LocationInfoDownloadTask? = null
    var ipLocationDetectTask: LocationInfoDownloadTask?
        get() {
            assertThread()
            return _ipLocationDetectTask
        }
        set(value) {
            assertThread()
            _ipLocationDetectTask = value
        }
    /**
     * Third choice for "#home" in resolveId, after the geo-location and the fixed home. Its setter
     * does not assert the thread.
     */
    private var _ipLocationInfo: IpLocationInfo? = null
    var ipLocationInfo: IpLocationInfo?
        get() {
            assertThread()
            return _ipLocationInfo
        }
        set(value) {
            _ipLocationInfo = value
        }

    init {
        // Protection is still off here, so this call returns at once.
        assertThread()
    }

    /**
     * Runs while geolocation is watched. If no fixed home is set, the first detected location
     * becomes the fixed home through addFirstAutoDetectedLocation. That call sets fixedHomeId, so
     * later events skip this branch. Finally apply() dispatches whatever was flagged.
     */
    private val onLastGeoLocationChange: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            assertThread()
            if (fixedHomeId == null) {
                // Throws if the monitor reports a change while geoLocationInfo still has no id.
                val locationId = checkNotNull(geoLocationInfo.locationId)
                val info = LocationInfoCollection.get(locationId)
                addFirstAutoDetectedLocation(info)
                if (isStarted) {
                    requestDelta().home = true
                    requestDelta().setLastGeoLocation(true)
                }
            }
            // With geolocation on, "#home" resolves to the geo id, so each new geo-location
            // changes home.
            if (isGeoLocationEnabled && isStarted) {
                requestDelta().home = true
            }
            apply()
        }
    }

    /**
     * Calls requestDelta() without testing isStarted. It is attached only by
     * updateGeoLocationWatching, which runs from start() and from the isGeoLocationEnabled setter
     * when started. It does not call apply(), so the flag waits for the next apply().
     */
    private val onGeoLocationInfoChange = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            requestDelta().home = true
        }
    }

    private val onIpLocationDetectFinish: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            assertThread()
            val task = (value as TaskEvent).getTask() as LocationInfoDownloadTask
            // Returns without removing the listener; dispose() cancels the task and clears the
            // field itself.
            if (task.isCancelled) {
                // null it only when canceled in dispose()
                return
            }
            // On error the task stays in ipLocationDetectTask with its listener attached, so
            // isIpLocationDetectTaskPending reflects the task's own running state.
            if (task.error != null) {
                Logger.severe("ipLocationDetect task error...\n" + task.error)
                return
            }
            task.onFinishSignal.removeListener(this)
            ipLocationDetectTask = null
            val info = checkNotNull(task.info)
            // The new IpLocationInfo holds only the server id. resolveId reads that id when
            // neither a geo-location nor a fixed home is available.
            ipLocationInfo = IpLocationInfo().apply {
                setLocationId(info.serverInfo.id)
            }
            Logger.info("ip location detected...\n${info}")
            info.landscapeId = "com.yowindow.village"
            info.isAutoDetected = true
            // Both the fixed landscape id and the auto-detected flag are set on the downloaded
            // info before its own apply(). After that, invalidate() and apply() dispatch a full
            // refresh.
            info.apply()
            invalidate()
            apply()
        }
    }

    /**
     * Add some sensible default locations instead of empty.
     */
    private fun addDefaultLocations() {
        val idList = mutableListOf<String>()
        // Each element of the embedded "location" array is read into a new LocationInfo,
        // registered in LocationInfoCollection, and its id is collected in array order. The ids
        // then go to addRecents as non-favorites, which throws unless recents are still empty.
        // start() calls this only on the repository's first launch, after isStarted is set, so the
        // invalidate() inside addRecents can record a delta for the apply() at the end.
        val json = JsonHelpers.parseJson("{\n" +
                "\t\t\"location\" :[\n" +
                "\t\t{\n" +
                "         \"landscape\": \"com.yowindow.town\",\n" +
                "\t\t  \"demo\": \"true\",\n" +
                "         \"server\": {\n" +
                "             \"id\": \"gn:3067696\",\n" +
                "             \"name\": \"Prague\",\n" +
                "             \"path\": \"3077311/3067695/3067696\",\n" +
                "             \"latitude\": \"50.09\",\n" +
                "             \"longitude\": \"14.42\",\n" +
                "             \"e_time_zone\": \"2:00\",\n" +
                "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                "             \"icao_id\": \"LKKB\",\n" +
                "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "            \"server\": {\n" +
                "\"icao_distance\": \"1.82548\",\n" +
                "\"id\": \"5128581\",\n" +
                "\"latitude\": \"40.71\",\n" +
                "\"longitude\": \"-74.01\",\n" +
                "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                "\"p\": \"8175133\",\n" +
                "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
                "\"elevation\": \"57\",\n" +
                "\"e_time_zone\": \"-5:00\",\n" +
                "\"path\": \"6252001/5128638/5128581\",\n" +
                "\"landscapes\": {\n" +
                "\"l\": [\n" +
                "{\n" +
                "\"id\": \"640\",\n" +
                "\"name\": \"Empire State Building\",\n" +
                "\"v\": \"9\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"150\",\n" +
                "\"name\": \"Liberty Statue\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"203\",\n" +
                "\"name\": \"Lower Manhattan\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"geoname_id\": \"5128581\",\n" +
                "\"name\": \"New York skyline\",\n" +
                "\"id\": \"204\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"210\",\n" +
                "\"name\": \"Brooklyn Bridge\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"147\",\n" +
                "\"name\": \"Chrysler Building\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "}\n" +
                "]\n" +
                "},\n" +
                "\"country_name\": \"United States\",\n" +
                "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
                "\"name\": \"New York\",\n" +
                "\"icao_id\": \"KJRB\"\n" +
                "}\n" +
                "\t\t  },\n" +
                "         {\n" +
                "             \"landscape\": \"com.yowindow.valley\",\n" +
                "\t\t      \"demo\": \"true\",\n" +
                "             \"server\": {\n" +
                "                 \"id\": \"gn:2775220\",\n" +
                "                 \"name\": \"Innsbruck\",\n" +
                "                 \"path\": \"2782113/2763586/2775220\",\n" +
                "                 \"latitude\": \"47.26\",\n" +
                "                 \"longitude\": \"11.39\",\n" +
                "                 \"e_time_zone\": \"2:00\",\n" +
                "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                "                 \"icao_id\": \"LOWI\",\n" +
                "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                "                 \"currentProviderId\": \"metar\",\n" +
                "                 \"forecastProviderId\": \"yrno\"\n" +
                "             }\n" +
                "         },\n" +
                "\n" +
                "\n" +
                "        {\n" +
                "            \"landscape\": \"com.yowindow.oriental\",\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:1850147\",\n" +
                "                \"name\": \"Tokyo\",\n" +
                "                \"path\": \"1861060/1850144/1850147\",\n" +
                "                \"latitude\": \"35.61\",\n" +
                "                \"longitude\": \"139.58\",\n" +
                "                \"e_time_zone\": \"9:00\",\n" +
                "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                "                \"icao\": \"RJTT\",\n" +
                "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "            \"landscape\": \"com.yowindow.seaside\",\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:5368361\",\n" +
                "                \"name\": \"Los Angeles\",\n" +
                "                \"path\": \"6252001/5332921/5368361\",\n" +
                "                \"latitude\": \"34.05\",\n" +
                "                \"longitude\": \"-118.24\",\n" +
                "                \"e_time_zone\": \"-8:00\",\n" +
                "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                "                \"icao\": \"KCQT\",\n" +
                "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "  \"demo\": \"true\",\n" +
                "  \"server\": {\n" +
                "    \"id\": \"2643743\",\n" +
                "    \"name\": \"London\",\n" +
                "    \"path\": \"2635167/6269131/2643743\",\n" +
                "    \"latitude\": \"51.51\",\n" +
                "    \"longitude\": \"-0.13\",\n" +
                "    \"p\": \"7556900\",\n" +
                "    \"elevation\": \"25\",\n" +
                "    \"country_name\": \"United Kingdom\",\n" +
                "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
                "    \"e_time_zone\": \"01:00\",\n" +
                "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                "    \"feature_code\": \"PPLC\",\n" +
                "    \"icao_id\": \"EGRB\",\n" +
                "    \"landscapes\": {\n" +
                "        \"l\": [\n" +
                "        {\n" +
                "            \"id\": \"1717\",\n" +
                "                \"v\": \"2\",\n" +
                "            \"name\": \"Shard and Bridge Tower\",\n" +
                "            \"geoname_id\": \"2643743\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"558\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"v\": \"3\",\n" +
                "            \"name\": \"Parliament\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"name\": \"Saint Paul Cathedral\",\n" +
                "                \"v\": \"3\",\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "            \"id\": \"504\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "                \"v\": \"2\",\n" +
                "            \"name\": \"Ayuntamiento\",\n" +
                "            \"id\": \"1852\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"506\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"name\": \"Tower Bridge\",\n" +
                "            \"v\": \"3\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"505\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"v\": \"2\",\n" +
                "            \"name\": \"Tower\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"v\": \"2\",\n" +
                "                \"name\": \"London skyline\",\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "            \"id\": \"502\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "                \"name\": \"Buckingham Palace\",\n" +
                "            \"v\": \"2\",\n" +
                "            \"id\": \"501\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"1851\",\n" +
                "                \"name\": \"North Bank\",\n" +
                "            \"v\": \"2\",\n" +
                "            \"geoname_id\": \"2643743\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"name\": \"The Shard 2\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"id\": \"2223\"\n" +
                "        }\n" +
                "]\n" +
                "    }\n" +
                "    }\n" +
                "    }\n" +
                "]\n" +
                "       }").jsonObject
        // The cast throws if "location" is missing or is not an array.
        val locations = JsonHelpers.getByPath(json, "location") as JsonArray
        for (element in locations) {
            // The id is known only after readJson, so it is read from info afterwards.
            val info = LocationInfo(null)
            info.readJson(element)
            idList.add(info.id)
            LocationInfoCollection.put(info)
        }
        addRecents(idList, false)
        apply()
    }

    private fun assertThread() {
        if (!isMainThreadProtectionEnabled) return
        // Once protection is on, a call from any other thread than the one from
        // TimeUtils.getBackgroundThread() fails that thread's own assertion.
        TimeUtils.getBackgroundThread().assertThread()
    }

    /**
     * Checks the visited geo-location at index by requesting its cached weather record
     * asynchronously. Continuing the search is left to VisitedGeoLocationRecordCheck, which
     * receives the index, the exact flag, the request id and this manager. An index of -1 ends the
     * search with a null result. Otherwise the index must lie inside the visited list.
     */
    fun deepFindBestTransientWeatherRecord(exact: Boolean, requestId: String, index: Int, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val ids = geoLocationMonitor.getVisitedLocationIds()
        if (index == -1) {
            callback.run(null)
            return
        }
        val locationId = ids[index]
        val info = LocationInfoCollection.get(locationId)
        val request = createWeatherRequest(locationId, requestId)
        WeatherManager.getCache().asyncRequestRecord(request, VisitedGeoLocationRecordCheck(info, this, callback, exact, requestId, index))
    }

    private fun dispatchOnChange(delta: LocationManagerDelta) {
        assertThread()
        // The delta travels as the payload of a change-typed DeltaEvent.
        val e = DeltaEvent(Event2.changeType(), delta)
        onChange.dispatch(e)
    }

    /**
     * Removes items from the end of `recents` until the max count is reached.
     * Stops at the first favorite met.
     */
    private fun purgeOldRecents() {
        assertThread()
        // Trims from the tail while more than 70 ids remain. Example: 72 ids whose last two are
        // not favorites loses both and ends at 70. Favorites sit first, so a favorite at the tail
        // means no trimmable entries remain, and the loop stops even if the cap is still exceeded.
        while (recentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val recent = recentLocations[recentLocations.size - 1]
            // The cast throws if the tail id has no map entry.
            val recentLocation = recentLocationMap.get(recent) as RecentLocation
            if (recentLocation.isFavorite) break
            recentLocations.removeAt(recentLocations.size - 1)
            recentLocationMap.remove(recent)
            if (BuildConfig.debug && recentLocations.contains(recent)) {
                throw IllegalStateException("Duplicate location id $recent")
            }
            Logger.log(LOG_TAG, "removeOldRecents: removing $recent")
        }
    }

    /**
     * Acts only on a transition. Turning on attaches both listeners and then requests monitoring;
     * turning off detaches them and then releases monitoring.
     */
    private fun updateGeoLocationWatching() {
        assertThread()
        val enabled = isGeoLocationEnabled
        if (isMonitoringGeoLocation == enabled) return
        isMonitoringGeoLocation = enabled
        if (!enabled) {
            geoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange)
            geoLocationInfo.onChange.removeListener(onGeoLocationInfoChange)
            geoLocationMonitor.releaseMonitoring()
        } else {
            geoLocationMonitor.onLastGeoLocationChange.addListener(onLastGeoLocationChange)
            geoLocationInfo.onChange.addListener(onGeoLocationInfoChange)
            geoLocationMonitor.requestMonitoring()
        }
    }

    private fun validateLocationId(id: String) {
        // Ids must carry the "gn:" prefix; any other id throws in every build.
        if (!id.startsWith("gn:")) {
            throw IllegalStateException("gn missing, id=$id")
        }
        if (id == "") {
            val e = IllegalStateException("locationId can't be null or empty")
            if (BuildConfig.debug) throw e
            else CrashReporter.recordException(e)
        }
    }

    /**
     * Marks the detected location as auto-detected. For a district, the landscape is adjusted on
     * its city's info, which must be registered; the district's own info is left alone. The fixed
     * home still becomes the detected id. "#home" is then selected without touching recents, even
     * when info is null. The selection is a no-op if "#home" is already selected.
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()
        info?.let { info ->
            info.apply {
                isAutoDetected = true
            }

            val id = info.id

            val serverInfo = info.serverInfo

            val homeLocationInfo = if (serverInfo.isDistrict)
                LocationInfoCollection.get(checkNotNull(serverInfo.cityId))
            else
                info
            // Any landscape other than that one literal id is replaced by "#global".
            if ("com.yowindow.village" != homeLocationInfo.landscapeId) homeLocationInfo.landscapeId = "#global"
            fixedHomeId = id
        }
        selectLocation("#home", true)
    }

    /**
     * Inserts at a requested position, but never before the last favorite and never past the end.
     * Example: in [F1, F2, a, b], index 0 becomes pos 2, giving [F1, F2, x, a, b]; index 10
     * becomes -1 and appends. Unlike addRecent(id), it requests no delta and does not purge.
     */
    fun addRecent(index: Int, id: String) {
        Logger.log(LOG_TAG, "addRecent: pos=${index}, ${id}")
        var pos = index
        assertThread()
        validateLocationId(id)
        val exists = recentLocationMap.containsKey(id)
        // An existing non-favorite is removed first, so the requested index refers to the list
        // without it. An existing favorite is left where it is.
        if (exists) {
            val recentLocation = checkNotNull(recentLocationMap.get(id))
            // Favorite recent is always first in the list
            if (recentLocation.isFavorite) return

            recentLocations.remove(id)
        }
        var lastFavoriteIndex = -1
        // Scans from the end so that the first favorite found is the last one in the list.
        for (index in recentLocations.size - 1 downTo 0) {
            val recentId = recentLocations[index]
            val recentLocation = recentLocationMap.get(recentId)
            if (recentLocation != null && recentLocation.isFavorite) {
                lastFavoriteIndex = index
                break
            }
        }
        if (pos <= lastFavoriteIndex) {
            pos = lastFavoriteIndex + 1
        }
        if (pos > recentLocations.size - 1) {
            pos = -1
        }
        if (BuildConfig.debug && recentLocations.contains(id)) throw IllegalStateException("Duplicate location id=$id")
        Logger.log(LOG_TAG, "addRecent: inserting to pos=${pos}")
        if (!recentLocations.contains(id)) {
            if (pos < 0) recentLocations.add(id)
            else recentLocations.add(pos, id)
        }
        if (!exists) recentLocationMap.put(id, RecentLocation())
        if (BuildConfig.debug && !(recentLocations.contains(id) && recentLocationMap.containsKey(id))) throw IllegalStateException("Inconsistent recent location collection state")
    }

    fun addRecentAndPurgeOld(id: String) {
        assertThread()
        // "#home" is rejected: debug builds throw, other builds report it and add nothing.
        if ("#home" == id) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (BuildConfig.debug) throw e
            else CrashReporter.recordException(e)
            return
        }
        addRecent(id)
        // Purging runs after the insert, so the list can reach 71 for a moment before it is
        // trimmed back to 70.
        purgeOldRecents()
    }

    /**
     * Bulk load into empty collections only; anything already present throws. Order is kept and
     * every id gets the same favorite flag. A duplicate in the input is skipped, or throws in
     * debug builds.
     */
    fun addRecents(recents: List<String>, isFavorite: Boolean) {
        assertThread()
        Logger.log(LOG_TAG, "addRecents: ${recents.size}")
        if (recentLocations.isNotEmpty() || recentLocationMap.isNotEmpty()) {
            throw IllegalStateException("Recents NOT empty")
        }
        for (id in recents) {
            if (recentLocations.contains(id)) {
                if (BuildConfig.debug) throw IllegalStateException("Duplicate location $id")
                continue
            }
            if (recentLocationMap.get(id) != null) {
                CrashReporter.apply { setStringKey("id", id) }.recordException(IllegalStateException("Location is already added"))
                continue
            }
            recentLocations.add(id)
            recentLocationMap.put(id, RecentLocation(isFavorite))
        }
        // An empty input records no delta.
        if (recents.isNotEmpty()) invalidate()
    }

    /**
     * Returns false when nothing is pending. The field is cleared before dispatch, so changes
     * requested by listeners go into a fresh delta for the next apply().
     */
    fun apply(): Boolean {
        assertThread()
        val delta = this.delta ?: return false
        this.delta = null
        dispatchOnChange(delta)
        return true
    }

    /**
     * Removes all the recent locations (including favorites).
     */
    fun clearRecents() {
        assertThread()
        recentLocations.clear()
        recentLocationMap.clear()
        // Favorites are cleared too; the full refresh is recorded only when started.
        invalidate()
    }

    /**
     * Same as createWeatherRequest(locationId, requestId, null)
     */
    fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
        assertThread()
        return createWeatherRequest(locationId, requestId, null)
    }

    /**
     * Detaches the geo listeners directly and leaves the monitor to its own dispose() rather than
     * calling releaseMonitoring().
     */
    fun dispose() {
        assertThread()
        if (isMonitoringGeoLocation) {
            geoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange)
            geoLocationInfo.onChange.removeListener(onGeoLocationInfoChange)
            isMonitoringGeoLocation = false
        }
        geoLocationMonitor.dispose()
        if (ipLocationDetectTask != null) {
            val task = ipLocationDetectTask!!
            // The finish listener sees isCancelled and returns, so the field is cleared here
            // instead.
            task.cancel()
            ipLocationDetectTask = null
        }
        liveTimer?.let {
            it.stop()
            liveTimer = null
        }
        locationInfoDownloader?.let {
            it.dispose()
        }
    }

    /**
     * With no visited geo-locations, the cached record for the resolved home id is requested and
     * passed through ResolvedHomeRecordCallback. Otherwise the deep search starts at the last
     * visited index and works backwards; for three visited ids it starts at 2.
     */
    fun findBestTransientWeatherRecord(exact: Boolean, requestId: String, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val ids = geoLocationMonitor.getVisitedLocationIds()
        if (ids.size == 0) {
            val homeId = resolveHomeId()
            val request = createWeatherRequest(homeId, requestId)
            if (TRACE_RECENT_WEATHER_SEARCH) {
                Logger.info("No geo-locations found, looking for resolved home weather, request...\n" + request)
            }
            WeatherManager.getCache().asyncRequestRecord(request, ResolvedHomeRecordCallback(callback))
            return
        }
        if (TRACE_RECENT_WEATHER_SEARCH) {
            Logger.info("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...")
        }
        this.deepFindBestTransientWeatherRecord(exact, requestId, ids.size - 1, VisitedGeoLocationsRecordCallback(callback))
    }

    /**
     * Works on the city-level info of the resolved id and returns null if that info is unknown;
     * resolveCityIdOrNull has already reported it. "#home" with a "current" request and a known
     * station uses the info's "current" provider. Otherwise it uses the info's provider for the
     * request, and if that is null and WeatherManager says the client dictates the provider,
     * WeatherManager's choice.
     */
    fun findSelectedProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        var cityId = resolveCityIdOrNull(locationId)
        val info = LocationInfoCollection.getOrNull(cityId) ?: return null
        if ("#home" == locationId && "current" == requestId) {
            if (info.stationInfo != null) {
                return info.getProviderId("current")
            }
        }
        var result = info.getProviderId(requestId)
        if (result == null && WeatherManager.isClientDictatesProvider(requestId)) {
            result = WeatherManager.resolveProviderId(requestId)
        }
        // A "nws" forecast result is replaced by "yrno" when info.isUsa() is false.
        if ("forecast" == requestId && "nws" == result && !info.isUsa()) {
            result = "yrno"
        }
        return result
    }

    val recentLocation: String?
        get() {
            assertThread()
            // Favorites come first, so this is the first favorite when any exist.
            return if (recentLocations.isEmpty()) null else recentLocations[0]
        }

    val lastGeoLocationId: String?
        get() {
            assertThread()
            return geoLocationInfo.getLocationId()
        }

    val isFixedHomeDefined: Boolean
        get() = fixedHomeId != null

    val isIpLocationDetectTaskPending: Boolean
        get() {
            assertThread()
            // False when no task exists; otherwise the task's running state.
            return ipLocationDetectTask?.isRunning ?: return false
        }

    fun isFavorite(locationId: String?): Boolean {
        assertThread()
        // An id without a map entry makes the cast throw, so this is meant only for ids already in
        // recents.
        val recentLocation = recentLocationMap.get(locationId) as RecentLocation
        return recentLocation.isFavorite
    }

    fun hasRecent(id: String?): Boolean {
        assertThread()
        // Checks the list, not the map; a null id gives false.
        return recentLocations.indexOf(id) != -1
    }

    fun invalidate() {
        assertThread()
        // Flags everything for refresh; before start it does nothing.
        if (isStarted) requestDelta().setAll(true)
    }

    /**
     * Moves a recent to index 0. The move is allowed only if the moved id is a favorite or the
     * current head is not, which keeps non-favorites from sitting ahead of favorites; otherwise it
     * throws. It records no delta.
     */
    fun moveToTop(recentLocationId: String) {
        assertThread()
        if ("#home" == recentLocationId) {
            throw IllegalStateException("Check failed.")
        }
        val id = checkNotNull(resolveId(recentLocationId))
        if (!recentLocations.contains(id)) throw IllegalStateException("Unknown location id=$id")
        if (!recentLocationMap.containsKey(id)) throw IllegalStateException("Location id=$id is not present in map")
        if (recentLocations.isEmpty()) {
            throw IllegalStateException("Recent location list is empty")
        }
        val movedRecent = checkNotNull(recentLocationMap.get(recentLocationId))
        val index = recentLocations.indexOf(id)
        Logger.log(LOG_TAG, "moveToTop: ${recentLocationId}, from=${index}")
        if (index != 0) {
            val topRecentId = recentLocations.first()
            val topRecent = checkNotNull(recentLocationMap.get(topRecentId))
            if (movedRecent.isFavorite || !topRecent.isFavorite) {
                recentLocations.removeAt(index)
                recentLocations.add(0, recentLocationId)
            } else {
                throw IllegalStateException("Invalid recent locations state: movedRecent.isFavorite=${movedRecent.isFavorite}, topRecent.isFavorite=${topRecent.isFavorite}")
            }
        }
    }

    /**
     * Debug builds throw for an id missing from either collection. Any copies left after the first
     * remove() are cleared with a LocationIdMatcher. A recents delta is recorded when started.
     */
    fun removeRecent(locationId: String) {
        assertThread()
        Logger.log(LOG_TAG, "removeRecent: ${locationId}")
        if (BuildConfig.debug) {
            if (!recentLocations.contains(locationId)) throw IllegalStateException("Recent NOT found ${locationId}")
            if (!recentLocationMap.containsKey(locationId)) throw IllegalStateException("Recent NOT found in Map ${locationId}")
        }
        recentLocations.remove(locationId)
        if (BuildConfig.debug && recentLocations.contains(locationId)) {
            Logger.severe("Location was NOT removed ${locationId}")
        }
        if (recentLocations.contains(locationId)) {
            recentLocations.removeAll(LocationIdMatcher(locationId))
        }
        recentLocationMap.remove(locationId)
        if (isStarted) requestDelta().setRecents(true)
    }

    /**
     * Throws IllegalStateException before start(). Repeated calls return the same delta until
     * apply() clears it, and each call schedules a repository write.
     */
    fun requestDelta(): LocationManagerDelta {
        assertThread()
        check(isStarted)
        delta = delta ?: LocationManagerDelta()
        repository.scheduleWriteJson()
        return delta!!
    }

    /**
     * Writes the default id and its earth coordinates into geoLocationInfo, then turns geolocation
     * off and clears the fixed home. After that, "#home" resolves to the IP-detected id or the
     * default. Selecting "#home" and apply() then publish the result.
     */
    fun resetHomeToDefault() {
        val defaultLocationId = LocationId.normalizeId("2640729")
        geoLocationInfo.setLocationId(defaultLocationId)
        val defaultLocationInfo = LocationInfoCollection.get(defaultLocationId)
        val position = defaultLocationInfo.serverInfo.earthPosition
        geoLocationInfo.setCoordinates(position.latitude, position.longitude)
        geoLocationInfo.apply()
        isGeoLocationEnabled = false
        fixedHomeId = null
        selectLocation("#home", true)
        apply()
    }

    /**
     * Returns city id for the given location id.
     */
    fun resolveCityId(locationId: String): String {
        // Throws when the id cannot be resolved to known info.
        return checkNotNull(resolveCityIdOrNull(locationId))
    }

    /**
     * "#home" is resolved first. An id with no registered info is reported with the id as a key
     * and gives null; otherwise the info's city id is returned.
     */
    fun resolveCityIdOrNull(locationId: String?): String? {
        assertThread()
        if (locationId == null) return null
        val resolvedLocationId = resolveId(locationId)
        val info = LocationInfoCollection.getOrNull(resolvedLocationId)
        if (info == null) {
            CrashReporter
                    .apply {
                        setStringKey("locationId", locationId)
                    }
                    .recordException(IllegalStateException("location not found for id"))
            return null
        }
        return info.resolveCityId()
    }

    /**
     * Ignores any user selection: the server info's provider is used, else WeatherManager's
     * default. Throws if the city is unknown.
     */
    fun resolveDefaultProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        var cityId = resolveCityIdOrNull(locationId)
        val info = LocationInfoCollection.get(checkNotNull(cityId))
        return info.serverInfo.getProviderId(requestId) ?: WeatherManager.resolveProviderId(requestId)
    }

    /**
     * Return local server id of home location.
     */
    fun resolveHomeId(): String {
        assertThread()
        // Never null, because "#home" always ends in at least the default id.
        return checkNotNull(resolveId("#home"))
    }

    /**
     * For "#home": the geo id if geolocation is on and an id is known, else the fixed home, else
     * the IP-detected id, else the default. Example: geolocation is on with no geo id yet and no
     * fixed home, so the IP id is used if detected. Other ids only pass through
     * LocationId.normalizeId.
     */
    fun resolveId(locationId: String?): String? {
        assertThread()
        if (locationId == null) return null
        if ("#home" == locationId) {
            if (isGeoLocationEnabled) {
                val value = geoLocationInfo.getLocationId()
                if (value != null) return value
            }
            if (_fixedHomeId != null) return _fixedHomeId
            val ipLocationInfo = _ipLocationInfo
            return ipLocationInfo?.getLocationId() ?: LocationId.normalizeId("2640729")
        }
        return LocationId.normalizeId(locationId)
    }

    /**
     * Fallback chain: the selected provider, then WeatherManager's configured id, then the server
     * info's id, then the USA forecast provider for USA cities, then WeatherManager's default. The
     * last step swaps "nws" for "yrno" outside the USA. Throws if the resolved id has no info.
     */
    fun resolveProviderId(locationId: String?, requestId: String): String {
        assertThread()
        val id = checkNotNull(resolveId(locationId))
        val info = LocationInfoCollection.get(id)
        var providerId = findSelectedProviderId(locationId, requestId)
        if (providerId == null) {
            providerId = WeatherManager.getProviderId(requestId)
        }
        if (providerId == null) {
            providerId = info.serverInfo.getProviderId(requestId)
        }
        if (providerId == null && "forecast" == requestId && info.isUsa()) {
            providerId = WeatherManager.getUsaForecastProviderId()
        }
        if (providerId == null) {
            providerId = WeatherManager.resolveProviderId(requestId)
        }
        if ("forecast" == requestId && "nws" == providerId && !info.isUsa()) {
            providerId = "yrno"
        }
        return providerId
    }

    fun selectHomeLocation(info: LocationInfo) {
        assertThread()
        val id = info.id
        // Selection happens first. Setting fixedHomeId afterwards moves a previous fixed home into
        // recents and flags a full refresh.
        selectLocation("#home", true)
        fixedHomeId = id
    }

    /**
     * Sets new selected location (might be #home).
     * Adds location id to the recents.
     */
    fun selectLocation(id: String) {
        assertThread()
        // Goes through recents bookkeeping, so the id is added and old recents are purged.
        selectLocation(id, false)
    }

    /**
     * Express favorite flag for the location
     */
    fun setFavorite(locationId: String, isFavorite: Boolean) {
        assertThread()
        Logger.log(LOG_TAG, "setFavorite: ${locationId}, ${isFavorite}")
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val cityId = checkNotNull(resolveId(locationId))
        if (!cityId.startsWith("gn:")) {
            throw IllegalStateException("gn missing, id=${locationId}")
        }
        if (cityId == "") {
            CrashReporter.recordException(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(cityId)) throw RuntimeException("unknown location id: ${cityId}")
        val recentLocation = checkNotNull(recentLocationMap.get(cityId))
        if (!(recentLocation.isFavorite != isFavorite)) throw IllegalStateException("Location is already in state isFavorite=$isFavorite")
        recentLocation.isFavorite = isFavorite
        recentLocations.remove(cityId)
        var lastFavoriteIndex = -1
        val listIterator = recentLocations.listIterator(recentLocations.size)
        while (listIterator.hasPrevious()) {
            val locationId = listIterator.previous()
            val recentLocation = recentLocationMap.get(locationId)
            if (recentLocation != null && recentLocation.isFavorite) {
                // After previous(), nextIndex() is the index of the element just returned.
                lastFavoriteIndex = listIterator.nextIndex()
                break
            }
        }
        val pos = if (lastFavoriteIndex < 0) 0 else lastFavoriteIndex + 1
        val exists = recentLocations.contains(locationId)
        if (BuildConfig.debug && exists) throw IllegalStateException("Duplicate location $locationId")
        if (!exists) {
            recentLocations.add(pos, cityId)
        }
        // The order change is reported through the selection flag.
        if (isStarted) requestDelta().setSelection(true)
    }

    fun selectLocation(id: String, skipRecents: Boolean) {
        assertThread()
        Logger.log(LOG_TAG, "selectLocation: id=${id}, sr=${skipRecents}")
        // Reselecting the current id does nothing, not even a recents update.
        if (selectedId == id) return
        val cityId = resolveId(id)
        if (cityId != null && !skipRecents) {
            if (!cityId.startsWith("gn:")) {
                throw IllegalStateException("gn missing, id=$cityId")
            }
            if ("#home" == id) {
                val e = IllegalStateException("Home location not allowed in recents")
                if (BuildConfig.debug) throw e
                else CrashReporter.recordException(e)
            }
            // An id without registered info is reported, or thrown in strict builds, and the
            // selection is left unchanged.
            val locationInfo = LocationInfoCollection.getOrNull(cityId)
            if (locationInfo == null) {
                CrashReporter.apply { setStringKey("id", id) }.run {
                    val e = IllegalStateException("info missing")
                    if (BuildConfig.strict) throw e
                    else recordException(e)
                }
                return
            }
            // The id is passed as given. "#home" that got past the check above is rejected again
            // there, but the selection below still changes.
            addRecentAndPurgeOld(id)
        }
        selectedId = id
        if (isStarted) requestDelta().setSelection(true)
    }

    /**
     * Adds recent location right after the favorites
     */
    fun addRecent(id: String) {
        assertThread()
        Logger.log(LOG_TAG, "addRecent: ${id}")
        validateLocationId(id)
        val exists = recentLocationMap.containsKey(id)
        if (exists) {
            val recentLocation = checkNotNull(recentLocationMap.get(id))
            // Favorite recent is always first in the list
            if (recentLocation.isFavorite) return

            recentLocations.remove(id)
        }
        var lastFavoriteIndex = -1
        val listIterator = recentLocations.listIterator(recentLocations.size)
        while (listIterator.hasPrevious()) {
            val locationId = listIterator.previous()
            val recentLocation = recentLocationMap.get(locationId)
            if (recentLocation != null && recentLocation.isFavorite) {
                lastFavoriteIndex = listIterator.nextIndex()
                break
            }
        }
        val pos = if (lastFavoriteIndex >= 0) lastFavoriteIndex + 1 else 0
        if (BuildConfig.debug && recentLocations.contains(id)) throw IllegalStateException("Duplicate location id=$id")
        if (!recentLocations.contains(id)) {
            recentLocations.add(pos, id)
        }
        if (!exists) recentLocationMap.put(id, RecentLocation())
        if (BuildConfig.debug && !(recentLocations.contains(id) && recentLocationMap.containsKey(id))) throw IllegalStateException("Inconsistent recent location collection state")
        if (isStarted) requestDelta().setRecents(true)
    }

    /**
     * Rejects a null id, an id that is empty after LocationId.stripGn, and any request id other
     * than "current", "forecast" or "nowcasting". The request gets the resolved id and either the
     * given provider or the selected one, which may be null.
     */
    fun createWeatherRequest(locationId: String?, requestId: String?, providerId: String?): WeatherRequest {
        assertThread()
        if (locationId == null) throw IllegalArgumentException("locationId is null")
        if (LocationId.stripGn(locationId) == "") throw IllegalArgumentException("locationId is an empty string")
        if (requestId == null) throw IllegalArgumentException("requestId is null")
        if (!("current" == requestId
                        || "forecast" == requestId
                        || "nowcasting" == requestId)) throw IllegalArgumentException("Unexpected requestId=$requestId")
        val id = checkNotNull(resolveId(locationId))
        val resolvedProviderId = providerId ?: findSelectedProviderId(locationId, requestId)
        val request = WeatherRequest(id, requestId, resolvedProviderId)
        // Only "current" requests get an empty params map and the station id from the city info;
        // that city must be known, or checkNotNull throws.
        if ("current" == requestId) {
            request.params = HashMap()
            val cityId = resolveCityIdOrNull(id)
            val info = LocationInfoCollection.get(checkNotNull(cityId))
            val stationId = info.stationInfo
            request.stationId = stationId?.id
        }
        return request
    }

    /**
     * isStarted is set before anything else so that the defaults and the watching code can record
     * deltas. Protection comes on before the repository and the monitor start.
     */
    fun start() {
        isStarted = true
        assertThread()
        isMainThreadProtectionEnabled = true
        repository.startModelListening()
        geoLocationMonitor.start()
        if (repository.isFirstLaunch) {
            addDefaultLocations()
        }
        updateGeoLocationWatching()
        val timer = IdleTimer(60000L)
        timer.start()
        liveTimer = timer
        onStart.dispatch(null)
    }

    /**
     * Creates and starts the IP location detection task.
     */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        assertThread()
        check(isStarted)
        check(ipLocationInfo == null) { "ipLocationInfo is already known" }
        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(request)
        task.name = "IpLocationDetectTask"
        task.onFinishSignal.addListener(onIpLocationDetectFinish)
        task.start()
        ipLocationDetectTask = task
        return task
    }

    /**
     * Swaps the two positions without any favorite check. Both ids must already be in recents; an
     * absent id gives index -1, which the indexed set rejects.
     */
    fun swapRecents(fromLocationId: String, toLocationId: String) {
        Logger.log(LOG_TAG, "swapRecents: ${fromLocationId} <=> ${toLocationId}")
        if ("#home" == fromLocationId) throw RuntimeException("Home location not")
        if ("#home" == toLocationId) throw RuntimeException("Home location not")
        val fromId = checkNotNull(resolveId(fromLocationId))
        val toId = checkNotNull(resolveId(toLocationId))
        val fromIndex = recentLocations.indexOf(fromId)
        val toIndex = recentLocations.indexOf(toId)
        Logger.log(LOG_TAG, "swapRecents: from ${fromIndex}, to ${toIndex}")
        recentLocations[fromIndex] = toId
        recentLocations[toIndex] = fromId
        if (isStarted) requestDelta().setSelection(true)
    }

    /**
     * Fires a cache lookup with no callback; what happens with the record is up to the cache.
     */
    fun updateWeatherFromCache(locationId: String?, requestId: String?) {
        assertThread()
        val request = createWeatherRequest(locationId, requestId)
        WeatherManager.getCache().asyncRequestRecord(request, null)
    }

    /**
     * Holds a mutable favorite flag; setFavorite changes it in place.
     */
    class RecentLocation (
            var isFavorite: Boolean = false
    )

    companion object {
        const val LOG_TAG = "LocationManager"

        /**
         * Turns on logging of the transient weather search in findBestTransientWeatherRecord.
         */
        @JvmField
        var TRACE_RECENT_WEATHER_SEARCH = false

        /**
         * Cap enforced by purgeOldRecents; favorites are never purged.
         */
        const val MAX_RECENT_LOCATIONS_COUNT = 70

        /**
         * NaN gives null; any other value is formatted with five decimals, so 50.087654321 becomes
         * "50.08765".
         */
        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? {
            if (value.isNaN()) return null
            return TimeUtils.formatDouble(value, "%.5f")
        }

        @JvmStatic
        fun formatLatitudeOrNull(value: Double): String? {
            // Kotlin's % keeps the sign of the dividend: -100.0 % 90 gives -10.0, and 45.0 stays
            // 45.0.
            return formatEarthCoordinateOrNull(value % 90)
        }

        @JvmStatic
        fun formatLongitudeOrNull(value: Double): String? {
            // Same remainder rule with 180: 200.0 gives 20.0, and -74.01 stays as is.
            return formatEarthCoordinateOrNull(value % 180)
        }
    }
}
