/*
 * Backs a station picker for one location: loadStations downloads nearby weather stations and
 * publishes them through stationsState, and choosing a station on the map loads its current
 * weather into weatherState. setArgs must be called first with a bundle like the one
 * buildStationArgs makes, because the URL, the location id and the night check all read from it.
 * The selection lives in selectedStationId and is reported through the nullable callbacks, which
 * onCleared drops. A station from the Aeris provider opens only with an unlimited license;
 * otherwise its id is kept until checkLicenseChange sees the license status change.
 */
package app.stations

import androidx.lifecycle.ViewModel
import geo.SunPositionCalculator
import common.Resource
import maps.LatLng2
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.debug2.Localizer
import app.prompt.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.asListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.TaskEvent
import app.core.TimeUtils
import app.util.Bundle2
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationsViewModel : ViewModel() {
    /**
     * Holds the weather of the selected station; it is null until the first refresh, then loading,
     * success or error.
     */
    private val weatherState = rs.lib.mp.event.ObservableValue<Resource<ItemExtras>?>(null)
    /**
     * Null until loadStations runs; its success data is the list that every lookup by station id
     * searches.
     */
    private val stationsState = rs.lib.mp.event.ObservableValue<Resource<List<StationItem>>?>(null)

    /**
     * Keyed by station itemId; a hit lets refreshSelectedWeather publish at once, with no
     * download.
     */
    private val weatherCache: HashMap<String, ItemExtras> = HashMap()

    private lateinit var args: Bundle2

    var onLocationChanged: ((LatLng2) -> Unit)? = null
    var onSelectionChanged: ((Boolean) -> Unit)? = null
    var onOpenStation: ((Bundle2) -> Unit)? = null
    var onLicenseRequired: (() -> Unit)? = null
    var onStationSelected: ((StationItem?, Boolean) -> Unit)? = null

    /**
     * Last license status recorded by checkLicenseChange, which compares it with the current
     * status to detect a change.
     */
    private var wasUnlimited = false
    /**
     * Id of an Aeris station tapped without an unlimited license, kept so it can be opened if the
     * license changes.
     */
    private var pendingStationId: String? = null

    private var pendingStationsRequest: rs.lib.mp.json.JsonDownloadTask? = null

    /**
     * Null when nothing is selected; onStationClick sets it and clearSelection resets it.
     */
    var selectedStationId: String? = null

    private var weatherTask: WeatherDownloadTask? = null

    /**
     * Shared buffers reused by every parseWeather call; readJson overwrites the values of the
     * previous station.
     */
    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()

    fun getWeatherState() = weatherState
    fun getStationsState() = stationsState
    fun getSelectedStation(): StationItem? {
        // The safe casts make this return null, not throw, while the state is null, loading or an
        // error without data.
        val stations = ((stationsState.value as? Resource<*>)?.data as? List<StationItem>) ?: return null
        return stations.firstOrNull { it.itemId == selectedStationId }
    }

    fun setArgs(args: Bundle2) {
        this.args = args
    }

    fun loadStations() {
        // Reads the coordinates stored under the keys that buildStationArgs writes; args is
        // lateinit, so calling this before setArgs throws.
        val url = buildStationsUrl(args.getDouble("extra_lat"), args.getDouble("extra_long"))
        val task = JsonDownloadTask(url)
        task.manual = true

        task.onFinishSignal.add(asListener { _: Event2 ->
            parseStationsResponse()
        })

        stationsState.value = Resource.loading()
        task.start()

        pendingStationsRequest = task
    }

    private fun parseStationsResponse() {
        // Returns with no change when no request is tracked.
        val task = pendingStationsRequest ?: return

        if (!task.isSuccess) {
            stationsState.value = Resource.error(Localizer.translate("Error"))
            return
        }

        val json = checkNotNull(task.json).jsonObject

        val stations = ArrayList<StationItem>()
        val duplicateFilter = HashSet<String>()

        // A single station may come as an object instead of an array
        val stationsArr = JsonHelpers.getByPath(json, "station")?.let {
            it as? JsonArray ?: JsonArray(listOf(it.jsonObject))
        }

        if (stationsArr == null) {
            stationsState.value = Resource.error(Localizer.translate("Error"))
            return
        }

        // The id is recorded before the StationInfo check, so once an id is seen, later entries
        // with it are skipped even if the first one was dropped; entries with no id all share ""
        // and only the first of them is considered.
        for (i in 0..<stationsArr.size) {
            val st = stationsArr[i] as JsonObject
            val id = JsonHelpers.getString(st, "id") ?: ""
            if (id in duplicateFilter) continue

            duplicateFilter.add(id)
            val item = parseStation(st)
            val info = StationInfo.fromJson(st)
            // Entries that StationInfo.fromJson rejects are left out of the list.
            if (info != null) {
                item.stationInfo = info
                stations.add(item)
            }
        }

        stationsState.value = Resource.success(stations)
        pendingStationsRequest = null
    }

    private val onWeatherTaskFinished: rs.lib.mp.event.EventListener<Event2> = asListener { event: Event2 ->
        handleLoadTaskFinish((event as TaskEvent).task as WeatherDownloadTask)
    }

    fun deselect() {
        clearSelection()
    }

    fun selectStation(station: StationItem) {
        // Example: an Aeris station tapped while the license is limited does not open; its id is
        // kept, onLicenseRequired fires, and checkLicenseChange handles the rest.
        if (station.isAerisProvider && !licenseManager.isUnlimited) {
            pendingStationId = station.itemId
            onLicenseRequired?.invoke()
            return
        }

        onOpenStation?.invoke(createArgs(station.itemId))
    }

    fun checkLicenseChange() {
        val nowUnlimited = licenseManager.isUnlimited
        // Acts only when a station is pending and the license status differs from wasUnlimited;
        // e.g. with wasUnlimited false and an Aeris station tapped, a move to unlimited gives true
        // != false, so handleLicenseUpdate opens it.
        if (pendingStationId != null && nowUnlimited != wasUnlimited) {
            handleLicenseUpdate(nowUnlimited)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        // Cleared after handleLicenseUpdate has looked it up, so a pending station is handled at
        // most once, whichever branch ran.
        pendingStationId = null
    }

    private fun handleLicenseUpdate(nowUnlimited: Boolean) {

        Log2.info("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$nowUnlimited")


        // A switch to limited opens nothing, and the station is also skipped if it is no longer in
        // the loaded list.
        if (nowUnlimited) {
            val stations = (stationsState.value as? Resource<*>)?.data as? List<StationItem> ?: return
            val station = stations.firstOrNull { it.itemId == pendingStationId } ?: return
            onOpenStation?.invoke(createArgs(station.itemId))
        }
    }

    /**
     * Returns true when a selection existed and was cleared, so the back press is consumed; false
     * leaves it to the caller.
     */
    fun handleBack(): Boolean {
        getSelectedStation() ?: return false
        clearSelection()
        return true
    }

    fun onStationClick(stationId: String) {
        Log2.info("StationsMapViewModel", "onStationClick: $stationId")
        val stations = stationsState.value?.data ?: return
        // Throws if the id is not in the loaded list, so ids must come from the current
        // stationsState data.
        val item = checkNotNull(stations.firstOrNull { it.itemId == stationId })

        // The previous station, if still listed, is reported as deselected before the new one is
        // reported as selected; clicking the station already selected gives false, then true, for
        // the same item.
        selectedStationId?.let { old ->
            stations.firstOrNull { it.itemId == old }?.let {
                onStationSelected?.invoke(it, false)
            }
        }

        selectedStationId = stationId
        onStationSelected?.invoke(item, true)
        onSelectionChanged?.invoke(true)
    }

    private fun clearSelection() {
        // Does nothing when no station matches selectedStationId, so the callbacks fire only when
        // a selection really ends.
        val old = getSelectedStation()
        if (old != null) {
            onStationSelected?.invoke(old, false)
            onSelectionChanged?.invoke(false)
            selectedStationId = null
        }
    }

    override fun onCleared() {
        onLocationChanged = null
        onSelectionChanged = null
        onStationSelected = null
        onLicenseRequired = null
        onOpenStation = null
    }

    fun refreshSelectedWeather() {
        val item = getSelectedStation() ?: return

        val cached = weatherCache[item.itemId]
        if (cached != null) {
            weatherState.value = Resource.success(cached)
            return
        }
        // Only one weather task runs at a time. If one is already in flight for this station, only
        // the loading state is shown and its result is awaited; a task for another station is
        // cancelled and a new one started. Note that results are never put into
        // weatherCache here, so the cache only helps if filled elsewhere.
        if (weatherTask?.request?.stationId != item.itemId) {
            cancelWeatherTask()
            loadWeather(item)
        } else weatherState.value = Resource.loading()
    }

    private fun loadWeather(item: StationItem) {
        Log2.debug("StationsMapViewModel", "loadWeather: item=$item")
        val request = WeatherRequest(locationId, "current", item.providerId)
        request.clientItem = "stationsList"
        request.manual = true
        request.stationId = item.itemId
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(onWeatherTaskFinished)
        this.weatherTask = task
        task.start()
    }

    fun cancelWeatherTask() {
        weatherTask?.let { task ->
            task.onFinishSignal.removeAll()
            task.cancel()
            weatherTask = null
        }
    }

    private fun handleLoadTaskFinish(task: WeatherDownloadTask) {
        Log2.info("StationsMapViewModel", "handleLoadTaskFinish: ${task.request.stationId}")
        // If the field was already cleared, e.g. by cancelWeatherTask, weatherState is left
        // unchanged.
        if (weatherTask == null) return
        weatherTask = null

        if (!task.isSuccess) {
            // The error carries no message, unlike the error for the station list.
            weatherState.value = Resource.error(null)
            return
        }

        val json = checkNotNull(task.json).jsonObject
        val weather = JsonHelpers.getObject(json, "weather")
        // A response with no "weather" object still succeeds, with the placeholder extras from
        // parseWeather.
        weatherState.value = Resource.success(parseWeather(weather))
    }

    private fun parseWeather(json: JsonObject?): ItemExtras {
        val extras = ItemExtras()
        // Defaults kept when json is null: no temperature and the UNSUPPORTED icon.
        extras.temperature = null
        extras.icon = WeatherIcon.UNSUPPORTED
        if (json != null) {
            momentWeather.readJson(json)
            extras.temperature = WeatherUtil.formatTemperature(momentWeather, false)
            // The icon variant depends on whether the sun is below the horizon at the location
            // right now.
            extras.icon = iconPicker.pickForDayTime(momentWeather, isNight())
            if (momentWeather.updateTime.value == 0L) {
                Log2.log("StationsListActivity, updateTime is null")
            }
        }
        return extras
    }

    private val locationId: String
        get() = checkNotNull(args.getString("location_id"))

    private val locationInfo: LocationInfo
        get() = LocationInfoCollection.get(locationId)

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    fun isNight(): Boolean {
        val now = TimeUtils.currentTimeMillis()
        return isNightAt(now, locationInfo)
    }

    private val dayNightCalculator = SunPositionCalculator()

    // Night when the sun is below the horizon
    fun isNightAt(millis: Long, locationInfo: LocationInfo): Boolean {
        // The calculator is shared, so setTime must run before calculate on each call.
        dayNightCalculator.setTime(millis)
        return dayNightCalculator.calculate(locationInfo.earthPosition).elevation < 0
    }

    companion object {
        /**
         * Builds the station_list query from the coordinates, the client id and every entry of
         * YoServer.params, in the map's key order; a param with a null value is added as a bare
         * key, e.g. {a="1", b=null} appends "&a=1&b".
         */
        fun buildStationsUrl(latitude: Double, longitude: Double): String = StringBuilder().apply {
            append(YoServer.serverScriptUrl)
            append("?request=station_list")
            append("&lat=" + LocationManager.formatEarthCoordinateOrNull(latitude))
            append("&lon=" + LocationManager.formatEarthCoordinateOrNull(longitude))
            append("&output=json&format=2")
            append("&cid=")
            append(YoServer.clientId)
            val params = YoServer.params
            for (key in params.keys) {
                val value = params[key]
                if (value != null) {
                    append("&")
                    append(key)
                    append("=")
                    append(value)
                } else {
                    append("&")
                    append(key)
                }
            }
        }.toString()

        fun buildStationArgs(latitude: Double, longitude: Double, locationId: String): Bundle2 =
            Bundle2().apply {
                putDouble("extra_lat", latitude)
                putDouble("extra_long", longitude)
                putString("location_id", locationId)
            }

        fun parseStation(node: JsonObject): StationItem {
            val id = JsonHelpers.getString(node, "id") ?: ""
            val rawName = JsonHelpers.getString(node, "name") ?: ""
            val type = JsonHelpers.getString(node, "type") ?: ""
            val distance = JsonHelpers.getFloat(node, "distance")
            val provider = JsonHelpers.getString(node, "provider")
            // Stations of type "pws" or "madis" are listed but marked not selectable.
            val isPws = type == "pws" || type == "madis"
            val lat = JsonHelpers.getDouble(node, "latitude")
            val lon = JsonHelpers.getDouble(node, "longitude")

            val simplifiedName = StationInfo.simplifyName(rawName)
            // The provider defaults to "metar" when the node has none.
            val item = StationItem(id, simplifiedName, provider ?: "metar")
            val simplifiedId = StationInfo.simplifyId(id)
            // The summary is set only when the simplified id differs from the simplified name;
            // details always hold the simplified id.
            if (simplifiedName != simplifiedId) item.summary = simplifiedId
            item.details = simplifiedId
            item.selectable = !isPws
            item.distanceKm = distance
            item.latitude = lat
            item.longitude = lon
            return item
        }
    }

    /**
     * Only the station id is passed to the station screen.
     */
    private fun createArgs(stationId: String) = Bundle2().apply {
        putString("station_id", stationId)
    }
}
