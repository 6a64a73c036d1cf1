package yo.lib.mp.model.location

import geo.EarthPosition
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta

/**
 * One client's view of a location: the id it selected (a location id or "#home"), that location's
 * info and weather. Changes are gathered in [delta] and sent on [onChange] by [apply].
 *
 * @param clientItem names the client in weather requests and logs
 */
class Location(val locationManager: LocationManager, val clientItem: String) {

    constructor(clientItem: String) : this(YoModel.locationManager, clientItem)

    val threadController: ThreadController = ThreadControllers.getCurrentController() ?: ThreadControllers.mainThreadController

    @JvmField
    val onChange = Signal<Event>()

    /**
     * The selected id, may be "#home".
     */
    var id: String? = null
        private set

    var isDisposed = false
        private set

    private var _delta: LocationDelta? = null

    /**
     * The pending delta, created on first use.
     */
    val delta: LocationDelta
        get() {
            threadController.assertThread()
            var result = _delta
            if (result == null) {
                result = LocationDelta()
                _delta = result
            }
            return result
        }

    @JvmField
    val weather = LocationWeather(this)

    private var lastResolvedId: String? = null

    private val onLocationManagerChange = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            if (id != "#home") return
            val resolvedId = resolvedId
            if (resolvedId == lastResolvedId) return
            lastResolvedId = resolvedId
            delta.home = true
            delta.all = true
            weather.locationSelected()
            apply()
        }
    }

    private val onInfoCollectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val resolvedId = resolvedId ?: return
            val collectionDelta = (e as DeltaEvent).delta as LocationInfoCollection.Delta
            for (infoDelta in collectionDelta.infoDeltas) {
                if (LocationId.stripGn(infoDelta.id) != LocationId.stripGn(resolvedId)) continue
                delta.info = true
                weather.locationInfoChange(infoDelta)
            }
            apply()
        }
    }

    private val onWeatherChange = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            delta.weather = (e as Event).data as LocationWeatherDelta
            apply()
        }
    }

    init {
        locationManager.onChange.addListener(onLocationManagerChange)
        LocationInfoCollection.onChange.addListener(onInfoCollectionChange)
        weather.onChange.addListener(onWeatherChange)
    }

    /**
     * The selected id resolved to a location id, "#home" gives the home location's id.
     */
    val resolvedId: String?
        get() = id?.let { locationManager.resolveId(it) }

    val mainId: String?
        get() = id

    val mainResolvedId: String?
        get() = resolvedId

    val info: LocationInfo?
        @JvmName("info")
        get() {
            val resolvedId = resolvedId ?: return null
            return LocationInfoCollection.getOrNull(resolvedId)
        }

    val mainInfo: LocationInfo?
        get() = info

    fun getInfo(): LocationInfo? = info

    fun requireInfo(): LocationInfo = info ?: throw IllegalStateException("LocationInfo is null, id=$id")

    val name: String?
        get() = info?.getName()

    val stationInfo: StationInfo?
        get() = info?.stationInfo

    val isGeoLocation: Boolean
        get() = id == "#home" && locationManager.isGeoLocationEnabled

    fun isMainGeoLocation(): Boolean = isGeoLocation

    /**
     * Whether the home location was never chosen nor detected, so the default one stands in.
     */
    val isStubLocation: Boolean
        get() = id == "#home" && !locationManager.isFixedHomeDefined && locationManager.ipLocationInfo == null &&
                !(locationManager.isGeoLocationEnabled && locationManager.geoLocationInfo.getLocationId() != null)

    fun getEarthPosition(): EarthPosition = requireInfo().earthPosition

    fun isNightAtGmt(gmtTime: Long): Boolean = requireInfo().isNightAtGmt(gmtTime)

    fun resolveCityInfo(): LocationInfo? = info?.resolveCityInfo()

    fun findLandscapeId(): String? = info?.findLandscapeId()

    fun getProviderId(requestId: String): String? {
        val resolvedId = resolvedId ?: return null
        return locationManager.findSelectedProviderId(resolvedId, requestId)
    }

    fun select(id: String) {
        threadController.assertThread()
        if (this.id == id) return
        this.id = id
        lastResolvedId = resolvedId
        delta.switched = true
        delta.all = true
        weather.locationSelected()
        apply()
    }

    /**
     * Forgets the selection.
     */
    fun reset() {
        threadController.assertThread()
        if (id == null) return
        id = null
        lastResolvedId = null
        delta.switched = true
        delta.all = true
        apply()
    }

    /**
     * Sets the landscape of the selected location.
     */
    fun mainSelectLandscape(landscapeId: String) {
        threadController.assertThread()
        requireInfo().landscapeId = landscapeId
        LocationInfoCollection.apply()
    }

    fun apply() {
        threadController.assertThread()
        val delta = _delta ?: return
        _delta = null
        onChange.dispatch(DeltaEvent(Event2.CHANGE, delta))
    }

    fun dispose() {
        isDisposed = true
        locationManager.onChange.removeListener(onLocationManagerChange)
        LocationInfoCollection.onChange.removeListener(onInfoCollectionChange)
        weather.onChange.removeListener(onWeatherChange)
        weather.dispose()
    }
}
