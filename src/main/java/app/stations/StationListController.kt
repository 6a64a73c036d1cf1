/*
 * Loads the weather stations near a location and keeps them as a list of items with one selection,
 * fetching current weather for each item only when asked. loadStations starts a JSON download
 * whose finish listener rebuilds items, with the location's current station first, and reports
 * progress, success or error through onStateChanged. For each item the caller passes to
 * loadWeatherIfNeeded, a weather download runs, and its result is stored as temperature and icon
 * extras on that item. Items, running weather tasks and stored extras are all keyed by the item
 * id, with "" standing for an item without an id; onFinished fires once no weather task is left.
 */
package app.stations

import app.core.CrashReporter
import app.core.Logger
import app.time.DateFormat2
import app.core.TimeUtils
import app.util.Bundle2
import common.Status
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationListController(private val arguments: Bundle2) {
    /**
     * The station download in flight, kept so that a new loadStations can cancel it; it is cleared
     * when its own result arrives.
     */
    private var stationsTask: JsonDownloadTask? = null

    private var isLoading = false

    var selectedStationId: String? = null
        private set

    /**
     * Once set to true it is never reset here, so every later selectStation call redoes the
     * deselect and select pass.
     */
    private var selectionChanged = false

    var onFinished: (() -> Unit)? = null
    var onItemChanged: ((ProviderItem) -> Unit)? = null
    var onStateChanged: ((Status) -> Unit)? = null

    private var isRestricted = false
    var items = mutableListOf<StationItem>()
        private set

    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Running weather downloads keyed by station id, with "" for an item without one; it blocks
     * duplicate requests, and its emptiness triggers onFinished.
     */
    private val weatherTasks = hashMapOf<String, WeatherDownloadTask>()

    /**
     * Extras of each finished weather load by item id; only successful loads are stored, so a
     * failed item can be requested again.
     */
    private var weatherByStationId = mutableMapOf<String, ItemExtras>()

    init {
        // A location without a station gives "" rather than null, so addCurrentStation still adds
        // an item later; items is empty at this point, so only the id is recorded.
        val selectedId = locationInfo.stationInfo?.id ?: ""
        selectStation(selectedId)
        Logger.log(TAG, "init: selectedStationId=$selectedStationId")
    }

    private val onStationsLoadFinish = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            Logger.log(TAG, "onStationsLoadFinish")
            e as TaskEvent
            val task = e.task as JsonDownloadTask
            var error = task.error
            if (isLoading) {
                addDebugStations()
                return
            }
            // A fresh list is made, so the error and cancel paths leave only the current station
            // or nothing at all.
            items = ArrayList()
            if (error != null) {
                Logger.log(TAG, "onLoadFinish(), error...${error.message}".trimIndent())
                e.consumed = true
                addCurrentStation(items)
                onStateChanged?.invoke(Status.ERROR)
                return
            }
            task.onFinishSignal.remove(this)
            if (stationsTask === task) {
                stationsTask = null
            }
            if (task.isCancelled) {
                return
            }
            val json = checkNotNull(task.json).jsonObject
            val loadJobs = HashSet<String>()
            // The "station" path may hold an array or a single object; a single object is wrapped
            // into a one-element array so both shapes share the loop below.
            val featureArray = JsonHelpers.getByPath(json, "station")
            val stationJsonList = if (featureArray is JsonArray) {
                featureArray
            } else if (featureArray != null) {
                val result = ArrayList<JsonElement>()
                val element = featureArray
                result.add(element.jsonObject)
                JsonArray(result)
            } else null
            if (stationJsonList == null) {
                addCurrentStation(items)
                onStateChanged?.invoke(Status.ERROR)
                return
            }
            val resultList = mutableListOf<StationItem>()
            addCurrentStation(resultList)
            val currentStationId = selectedStationId
            // The current station comes first in resultList; if the response also contains it,
            // only its stationInfo is refreshed, so it is not listed twice.
            val currentStation = resultList.firstOrNull { it.itemId == currentStationId }
            val currentStationInfo = currentStation?.stationInfo
            for (i in 0..<stationJsonList.size) {
                val o = stationJsonList[i] as JsonObject
                var id = JsonHelpers.getString(o, "id") ?: ""
                // Repeated ids are skipped, including repeated missing ids, which all map to "".
                if (loadJobs.contains(id)) continue
                loadJobs.add(id)
                val it = StationsViewModel.parseStation(o)
                val info = StationInfo.fromJson(o)
                // Entries that StationInfo.fromJson cannot read are dropped.
                if (info != null) {
                    if (currentStation != null && currentStationInfo != null && currentStationInfo.id == info.id) {
                        currentStation.stationInfo = info
                    } else {
                        it.stationInfo = info
                        resultList.add(it)
                    }
                }
            }
            if (currentStationId == "") {
                items.firstOrNull { it.itemId == "" }?.let {
                    it.selected = true
                }
            }
            // Items end up as the current station, if any, followed by the other stations in
            // response order.
            items.addAll(resultList)
            Logger.log(TAG, "onStationsLoadFinish: stations ${resultList.size}")
            onStateChanged?.invoke(Status.SUCCESS)
        }
    }

    private fun startStationsLoad() {
        val requestData = StationsViewModel.buildStationsUrl(extraLatitude, extraLongitude)
        val task = JsonDownloadTask(requestData)
        // The task is registered and the progress state is sent before start, so a result that
        // arrives at once still reaches the listener.
        task.manual = true
        task.onFinishSignal.add(onStationsLoadFinish)
        onStateChanged?.invoke(Status.PROGRESS)
        task.start()
        stationsTask = task
    }

    private val extraLatitude: Double get() = arguments.getDoubleOr("extraLatitudeId", Double.NaN)
    /**
     * Throws IllegalStateException if the location id argument is missing, so every method that
     * reads locationInfo needs it.
     */
    private val locationId: String get() = checkNotNull(arguments.getString("extraLocationId"))
    private val locationInfo: LocationInfo get() = LocationInfoCollection.get(locationId)
    private val extraLongitude: Double get() = arguments.getDoubleOr("extraLongitudeId", Double.NaN)
    private fun isNightExtra() = arguments.getBooleanOr("extraIsNight", false)

    private fun onWeatherLoaded(providerId: String?, stationId: String?, weatherJson: JsonObject?) {
        // The result goes to the first item, the current station, unless a provider id is given
        // and an item's station id matches stationId.
        var item = items.firstOrNull() ?: return
        if (providerId?.isNotEmpty() == true) {
            items.firstOrNull {
                it.stationInfo?.id == stationId
            }?.let {
                item = it
            }
        }
        val extras = ItemExtras()
        extras.temperature = null
        extras.icon = WeatherIcon.UNSUPPORTED
        // Without weather JSON the extras keep a null temperature and an UNSUPPORTED icon, so the
        // item still shows that it was tried.
        if (weatherJson != null) {
            momentWeather.readJson(weatherJson)
            extras.temperature = WeatherUtil.formatTemperature(momentWeather, false)
            extras.icon = iconPicker.pickForDayTime(momentWeather, isNightExtra())
            val updateTime = momentWeather.updateTime.value
            if (updateTime == 0L) {
                CrashReporter.reportError(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                // For example, an update time 5,400,000 ms in the past gives 5,400 for
                // formatDuration, and hasData becomes true because that exceeds 3,600,000 ms.
                val timeDifference = TimeUtils.nowGmt() - updateTime
                val updateMinutesAgo = timeDifference / 1000L
                item.statusText = DateFormat2.formatDuration(updateMinutesAgo)
                item.hasData = timeDifference > 3600 * 1000L
            }
        }
        item.extras = extras
        // Storing the extras under the item id makes loadWeatherIfNeeded skip this item from now
        // on.
        weatherByStationId[item.itemId] = extras
        Logger.debug(TAG, "onWeatherLoaded: $item, success=${weatherJson != null}")
    }

    private fun addCurrentStation(list: MutableList<StationItem>) {
        // Nothing is added when no station id has been selected yet or when the location has no
        // station info.
        if (selectedStationId == null) return
        val stationInfo = locationInfo.stationInfo ?: return
        // The provider of the location's current weather is used, falling back to "metar".
        val weatherProviderId = locationInfo.getProviderId("current") ?: "metar"
        val name = stationInfo.name
        val id = stationInfo.id ?: ""
        // The simple id is shown as a summary only when it differs from the name.
        val summary = stationInfo.simpleId.let {
            if (name == it) "" else it
        }
        val item = StationItem(id, name ?: "", weatherProviderId, stationInfo)
        item.summary = summary
        item.selected = true
        // A PWS station is added as selected but is not selectable.
        item.selectable = !stationInfo.isPws()
        item.distanceKm = stationInfo.distanceKm
        list.add(item)
    }

    // Builds placeholder stations; the built list is not stored.
    private fun addDebugStations() {
        val list = ArrayList<StationItem>()
        for (i in 1..10) {
            val id = "id-$i"
            val name = "name-$i"
            val providerId = "provider-$i"
            val info = checkNotNull(StationInfo.fromJson(JsonObject(emptyMap())))
            val it = StationItem(id, name, providerId, info)
            it.summary = "summary-$i"
            list.add(it)
        }
        onStateChanged?.invoke(Status.SUCCESS)
    }

    private fun loadWeather(item: StationItem) {
        Logger.debug(TAG, "loadWeather: item=$item")
        // An item with an empty id is requested without a station id, and its task is tracked
        // under "".
        val stationId = if (item.itemId == "") null else item.itemId
        val taskKey = stationId ?: ""
        if (weatherTasks.containsKey(taskKey)) return
        val providerId = item.providerId
        val request = WeatherRequest(locationId, "current", providerId)
        request.clientItem = "stationsList"
        request.manual = true
        if (stationId?.isNotEmpty() == true) {
            request.stationId = stationId
        }
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(onWeatherLoadFinish)
        // The task is tracked before start, so a finish handled during start still passes the
        // weatherTasks check in onWeatherLoadFinish.
        weatherTasks[taskKey] = task
        task.start()
    }

    private val onWeatherLoadFinish = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            e as TaskEvent
            val task = e.task as WeatherDownloadTask
            val request = task.request
            var stationId = request.stationId
            if (stationId == null) {
                stationId = ""
            }
            // Results of tasks no longer tracked are ignored.
            if (!weatherTasks.contains(stationId)) {
                return
            }
            weatherTasks.remove(stationId)
            // A failed load stores no extras, but it still counts toward onFinished.
            if (!task.isSuccess) {
                notifyIfNoWeatherTasks()
                return
            }
            val json = checkNotNull(task.json).jsonObject
            var weatherJson = JsonHelpers.getObject(json, "weather")
            // A null station id is passed as "", which makes onWeatherLoaded fall back to the
            // first item if no station id matches.
            onWeatherLoaded(request.providerId, request.stationId ?: "", weatherJson)
            notifyIfNoWeatherTasks()
        }
    }

    private fun notifyIfNoWeatherTasks() {
        if (weatherTasks.isEmpty()) {
            onFinished?.invoke()
        }
    }

    fun selectStation(id: String?) {
        if (id != selectedStationId) {
            selectionChanged = true
        }
        // Selected items are collected first and then cleared, and onItemChanged fires for each
        // one before the new item is marked.
        if (selectionChanged) {
            val temp = ArrayList<StationItem>()
            for (i in 0..<items.size) {
                val item = items[i]
                if (item.selected) {
                    temp.add(item)
                }
            }
            for (item in temp) {
                item.selected = false
                onItemChanged?.invoke(item)
            }
            // An id that matches no item leaves nothing selected, but it is still recorded as
            // selectedStationId.
            val item = items.firstOrNull { it.itemId == id }
            if (item != null) {
                item.selected = true
                onItemChanged?.invoke(item)
            }
        }
        selectedStationId = id
    }

    /**
     * Detaches the UI, so downloads that finish later update state without calling back.
     */
    fun clearCallbacks() {
        onStateChanged = null
        onItemChanged = null
        onFinished = null
    }

    fun loadWeatherIfNeeded(item: StationItem) {
        // The item is skipped if its weather has already been loaded or is still loading.
        if (weatherByStationId.containsKey(item.itemId)) return
        if (weatherTasks.containsKey(item.itemId)) return
        // In restricted mode weather is loaded for one station only
        if (isRestricted && (weatherByStationId.isNotEmpty() || weatherTasks.isNotEmpty())) return
        loadWeather(item)
    }

    fun loadStations() {
        Logger.log(TAG, "loadStationsAsync")
        // A new load cancels the previous download and empties the list before anything else.
        stationsTask?.cancel()
        items = ArrayList()
        // Missing coordinates default to NaN; in that case only the current station is listed, and
        // success is reported without a download.
        if (extraLatitude.isNaN() || extraLongitude.isNaN()) {
            Logger.log(TAG, "loadStationsAsync: invalid lat and lan")
            addCurrentStation(items)
            onStateChanged?.invoke(Status.SUCCESS)
            return
        }
        startStationsLoad()
    }

    companion object {
        private const val TAG = "StationListController"
    }
}
