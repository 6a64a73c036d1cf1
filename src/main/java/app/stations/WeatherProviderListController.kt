/*
 * Builds the list of current-weather providers for one location and fills each entry with a
 * temperature and icon as weather arrives. init builds the items from the provider list, with ""
 * first as the default entry, and restores extras saved by earlier loads. loadWeatherAsync starts
 * one WeatherLoadTask per provider in a parallel TaskGroup. Each finished task goes through
 * onLoadTaskFinished into updateItemWithWeather, which stores ItemExtras per provider and
 * dispatches itemChangedEvent for the changed item. selectProvider keeps at most one item
 * selected. Only one load may run at a time, because loadTask is cleared only when the whole group
 * finishes.
 */
package app.stations

import app.debug2.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.asListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import app.core.TimeUtils
import app.core.BuildConfig
import app.core.Logger
import geo.SunPositionCalculator
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The primary constructor is private; callers use the secondary constructor, which runs init
 * before defaultProviderId is resolved.
 */
class WeatherProviderListController private constructor(private val location: LocationInfo) {
    /**
     * The sun calculator is created only on the first isNightAt call.
     */
    private val calculatorLazy = lazy { SunPositionCalculator() }
    val itemChangedEvent = Signal<ProviderItem>()
    var selectedProvider: String? = null
        private set
    /**
     * Computed once in each init and reused when picking every item's icon, so the icons do not
     * follow day/night changes until init runs again.
     */
    private var isNight = false
    var items: List<ProviderItem> = emptyList()
        private set
    private var loadTask: TaskGroup? = null
    private val iconPicker = WeatherIconPicker()
    /**
     * Holds the last weather extras for each provider id. The "" key also gets the default
     * provider's extras, so the Default item can be restored by a later init.
     */
    private var itemsByProvider: MutableMap<String, ItemExtras> = LinkedHashMap()
    private var defaultProviderId: String? = null

    constructor(location: LocationInfo, providerId: String?): this(location) {
        init(providerId)
        val cityId = getLocationManager().resolveCityIdOrNull(location.id)
        // The default provider id is looked up for the "current" request kind;
        // updateItemWithWeather compares it with each result's provider id.
        defaultProviderId = getLocationManager().resolveDefaultProviderId(cityId, "current")
        Logger.log("CurrentWeatherProviderListController", "init: default=${defaultProviderId}, selected=$providerId")
    }

    private var providerIds: List<String> = emptyList()
    private var providerInfos: List<ProviderInfo> = emptyList()

    /**
     * It is night when the sun's elevation at that time and place is below 0 degrees.
     */
    fun isNightAt(time: Long, location: LocationInfo): Boolean {
        calculator.setTime(time)
        val result = calculator.calculate(location.earthPosition)
        return result.elevation < 0.0
    }

    private val calculator: SunPositionCalculator
        get() = calculatorLazy.value

    fun init(providerId: String?) {
        isNight = isNightAt(TimeUtils.nowGmt(), location)
        providerIds = getProviderIds()
        providerInfos = getProviderInfos()
        // Copied on every init, so the containsKey check below restores extras stored by earlier
        // loads.
        itemsByProvider = LinkedHashMap(itemsByProvider)
        val items = ArrayList<ProviderItem>()
        for (info in providerInfos) {
            val item = ProviderItem(info.id, info.title, info.summary)
            items.add(item)
            if (itemsByProvider.containsKey(info.id)) {
                val w = itemsByProvider[info.id]
                item.extras = w
            }
        }
        this.items = items
        // Runs after the items are replaced, so the selection flags are set on the new item
        // objects.
        selectProvider(providerId)
        Logger.log("CurrentWeatherProviderListController", "init: items count=${items.size}")
    }

    fun loadWeatherAsync() {
        Logger.log("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws IllegalStateException if a previous group has not finished; taskFinishedListener
        // resets loadTask to null when it finishes.
        check(loadTask == null)
        val tasks = TaskGroup()
        loadTask = tasks
        for (providerId in providerIds) {
            // Throws if the location id cannot be resolved.
            val locationId = checkNotNull(getLocationManager().resolveId(location.id))
            // The default entry "" is sent as a null provider id; updateItemWithWeather maps null
            // back to "".
            val id: String? = if ("" == providerId) null else providerId
            val request = WeatherRequest(locationId, "current", id)
            val old = WeatherManager.getCache().getRecord(request, false)
            // An updated cached record is shown at once, so the item has values before the network
            // load completes.
            if (old != null && old.isUpdated()) {
                updateItemWithWeather(request.providerId, old)
            }
            request.manual = true
            request.clientItem = "currentProviders"
            val task = WeatherLoadTask(request)
            task.onFinishSignal.addListener(loadTaskListener)
            Logger.debug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=${this.selectedProvider}")
            // Tasks are added in "parallel" mode, so providers load concurrently and finish in any
            // order.
            tasks.add(task, true, "parallel")
        }
        tasks.onFinishSignal.addListener(taskFinishedListener)
        tasks.start()
    }

    private fun checkSingleSelection() {
        if (BuildConfig.DEBUG) {
            // Only in debug builds: throws if two or more items are selected.
            check(items.count { selected -> selected.selected } < 2)
        }
    }

    /**
     * Called for each provider task; the cast fails if the event is not a TaskEvent.
     */
    private val loadTaskListener: EventListener<Event2> = asListener { event ->
        onLoadTaskFinished(checkNotNull(event as TaskEvent?))
    }
    /**
     * Runs once the whole group is done; it drops the group's listeners and clears loadTask so
     * loadWeatherAsync can be called again.
     */
    private val taskFinishedListener: EventListener<Event2> = asListener {
        Logger.log("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        loadTask?.let {
            it.onFinishSignal.removeAll()
            loadTask = null
        }
    }

    private fun onLoadTaskFinished(event: TaskEvent) {
        val task = event.task as WeatherLoadTask
        task.onFinishSignal.removeListener(loadTaskListener)
        val r = task.request
        val cache = WeatherManager.getCache()
        // A failed task passes a null record, so the item gets no temperature and the UNSUPPORTED
        // icon.
        val w = if (task.isSuccess()) {
            cache.getRecord(r, false)
        } else null
        updateItemWithWeather(r.providerId, w)
    }

    /**
     * Does nothing when the matching item is already selected. Otherwise it clears and dispatches
     * the old selection, then selects and dispatches the new one. For example, moving from "a" to
     * "b" dispatches "a" and then "b". With null, or an id that has no item, nothing stays
     * selected.
     */
    private fun selectProvider(providerId: String?) {
        selectedProvider = providerId

        val item = items.firstOrNull { it.itemId == selectedProvider }
        val isChanged = item == null || (item.itemId != selectedProvider || !item.selected)
        if (!isChanged) {
            checkSingleSelection()
            return
        }

        val oldSelected = items.firstOrNull { it.selected }

        if (oldSelected != null) {
            oldSelected.selected = false
            itemChangedEvent.dispatch(oldSelected)
        }
        if (providerId == null) {
            checkSingleSelection()
            return
        }

        val newSelected = items.firstOrNull { it.itemId == selectedProvider }
        if (newSelected != null) {
            newSelected.selected = true
            itemChangedEvent.dispatch(newSelected)
        }

        checkSingleSelection()
    }

    /**
     * A null pid means the default entry "". An id missing from providerIds falls back to index 0,
     * so for "x" the extras are stored under the "" info id, yet no item with id "x" exists to be
     * updated.
     */
    private fun updateItemWithWeather(pid: String?, record: WeatherCacheRecord?) {
        val providerId = pid ?: ""
        val idx = providerIds.indexOf(providerId)
        val itemIdx = if (idx == -1) 0 else idx
        val info = providerInfos[itemIdx]
        val w = ItemExtras()
        w.temperature = null
        w.icon = WeatherIcon.UNSUPPORTED

        if (record != null) {
            if (record.isWeatherLoaded) {
                // The cast assumes a loaded record for a "current" request is a
                // CurrentWeatherRecord.
                val weather = (record as CurrentWeatherRecord).weather
                w.temperature = WeatherUtil.formatTemperature(weather, false, false)
                w.icon = iconPicker.pickForDayTime(weather, isNight)
                // For the default entry, the summary is replaced with the name of the provider the
                // server assigned to the record's location.
                if (providerId == "") {
                    val locationInfo: LocationInfo? = LocationInfoCollection.getOrNull(record.locationId)
                    if (locationInfo != null) {
                        val serverInfo: ServerLocationInfo = locationInfo.serverInfo
                        val providerId: String? = serverInfo.getProviderId("current")
                        if (providerId != null) {
                            info.summary = WeatherManager.getProviderName("current", serverInfo.getProviderId("current"))
                        }
                    }
                }
            }
        }
        itemsByProvider[info.id] = w
        // Results for the default provider are also stored under "" so the Default item shows them
        // after the next init.
        if (defaultProviderId == pid) {
            itemsByProvider[""] = w
        }

        Logger.debug("CurrentWeatherProviderListController", "updateItemWithWeather: $providerId, w=$w")

        // Only an existing item gets the new extras and summary and is dispatched.
        val updateItem = items.firstOrNull { it.itemId == providerId }
        if (updateItem != null) {
            updateItem.extras = w
            updateItem.summary = info.summary
            itemChangedEvent.dispatch(updateItem)
        }
    }

    /**
     * Removes only the itemChangedEvent listeners; a load in progress is left as is.
     */
    fun dispose() {
        itemChangedEvent.removeAll()
    }

    private fun getLocationManager(): LocationManager = YoModel.locationManager

    companion object {
        /**
         * Returns "" followed by WeatherManager.CURRENT_PROVIDERS in their own order, so the
         * default entry is always at index 0.
         */
        fun getProviderIds(): List<String> {
            val items = WeatherManager.CURRENT_PROVIDERS
            val res: MutableList<String> = ArrayList()
            res.add("")
            res.addAll(items.toList())
            return res
        }

        @JvmStatic
        fun getProviderInfos(): List<ProviderInfo> {
            return buildProviderInfos()
        }

        /**
         * The title is the provider's name or "" if there is none, and the first entry, "", is
         * retitled with the translated "Default". Only "foreca-nowcasting" gets a fixed summary.
         */
        fun buildProviderInfos(): List<ProviderInfo> {
            val providerIds = getProviderIds()
            val infos: MutableList<ProviderInfo> = ArrayList(providerIds.size)
            for ((i, providerId) in providerIds.withIndex()) {
                val title = WeatherManager.getProviderName(providerId) ?: ""
                val info = ProviderInfo()
                if (providerId == "foreca-nowcasting") {
                    info.summary = "By Foreca"
                }
                info.id = providerId
                info.title = title

                if (i == 0) {
                    info.title = Localizer.translate("Default")
                }
                infos.add(info)
            }
            return infos
        }
    }
}
