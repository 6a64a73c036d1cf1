package yo.lib.mp.model.location

import app.core.TimeUtils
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
 * It lives on the thread that makes it; where that is not the background thread (the GL window's
 * location), it reads the selection as the background thread resolved it, its info as a sealed copy.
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

    /**
     * The selection as the background thread (where the location manager, the info collection and
     * the weather live) resolved it last, for a location that lives on another thread (the GL
     * window's).
     */
    @Volatile
    private var syncedResolvedId: String? = null
    @Volatile
    private var syncedInfo: LocationInfo? = null
    @Volatile
    private var syncedGeoLocation = false
    @Volatile
    private var syncedStubLocation = false

    private val onLocationManagerChange = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            if (id != "#home") return
            sync()
            val resolvedId = syncedResolvedId
            if (resolvedId == lastResolvedId) return
            lastResolvedId = resolvedId
            weather.locationSelected()
            threadController.runNowOrLater {
                delta.home = true
                delta.all = true
                apply()
            }
        }
    }

    private val onInfoCollectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            sync()
            val resolvedId = syncedResolvedId ?: return
            val collectionDelta = (e as DeltaEvent).delta as LocationInfoCollection.Delta
            var changed = false
            for (infoDelta in collectionDelta.infoDeltas) {
                if (LocationId.stripGn(infoDelta.id) != LocationId.stripGn(resolvedId)) continue
                changed = true
                weather.locationInfoChange(infoDelta)
            }
            threadController.runNowOrLater {
                if (changed) delta.info = true
                apply()
            }
        }
    }

    /**
     * On the background thread: resolves the selection there and keeps a sealed copy of its info,
     * which any thread may read.
     */
    private fun sync() {
        val resolvedId = id?.let { locationManager.resolveId(it) }
        syncedResolvedId = resolvedId
        syncedInfo = resolvedId?.let { LocationInfoCollection.getOrNull(it) }?.copy()?.also { it.seal() }
        syncedGeoLocation = isMainGeoLocation()
        syncedStubLocation = isMainStubLocation()
    }

    /**
     * Runs the block on the background thread, then [then] on this location's thread: at once when
     * this is the background thread, else handed there and back. This thread never waits for the
     * background thread, the main thread, which may itself wait for this one (a GL view's pause
     * waits for its GL thread's event in progress).
     */
    private fun onBackgroundThread(block: () -> Unit, then: () -> Unit) {
        val background = TimeUtils.getBackgroundThread()
        if (background.isOwnerThread()) {
            block()
            then()
            return
        }
        background.post {
            block()
            threadController.post(then)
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
        get() = if (TimeUtils.getBackgroundThread().isOwnerThread()) id?.let { locationManager.resolveId(it) } else syncedResolvedId

    val mainId: String?
        get() = id

    val mainResolvedId: String?
        get() = resolvedId

    val info: LocationInfo?
        @JvmName("info")
        get() {
            if (!TimeUtils.getBackgroundThread().isOwnerThread()) return syncedInfo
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
        get() = if (TimeUtils.getBackgroundThread().isOwnerThread()) isMainGeoLocation() else syncedGeoLocation

    fun isMainGeoLocation(): Boolean = id == "#home" && locationManager.isGeoLocationEnabled

    /**
     * Whether the home location was never chosen nor detected, so the default one stands in.
     */
    val isStubLocation: Boolean
        get() = if (TimeUtils.getBackgroundThread().isOwnerThread()) isMainStubLocation() else syncedStubLocation

    private fun isMainStubLocation(): Boolean = id == "#home" && !locationManager.isFixedHomeDefined && locationManager.ipLocationInfo == null &&
                !(locationManager.isGeoLocationEnabled && locationManager.geoLocationInfo.getLocationId() != null)

    fun getEarthPosition(): EarthPosition = requireInfo().earthPosition

    fun isNightAtGmt(gmtTime: Long): Boolean = requireInfo().isNightAtGmt(gmtTime)

    fun resolveCityInfo(): LocationInfo? = info?.resolveCityInfo()

    fun findLandscapeId(): String? = info?.findLandscapeId()

    fun getProviderId(requestId: String): String? {
        val resolvedId = resolvedId ?: return null
        return locationManager.findSelectedProviderId(resolvedId, requestId)
    }

    /**
     * Selects the id; [onSelected] runs on this location's thread once the selection is applied
     * (its info and weather resolved on the background thread), after any selection before it.
     */
    @JvmOverloads
    fun select(id: String, onSelected: (() -> Unit)? = null) {
        // The window's select task selects on the background thread: the selection is handed on
        // to this location's thread.
        if (!threadController.isOwnerThread()) return threadController.post { select(id, onSelected) }
        if (this.id == id) {
            // The same id may still be on its way there: the callback follows it.
            if (onSelected != null) onBackgroundThread({}, onSelected)
            return
        }
        this.id = id
        onBackgroundThread({
            sync()
            weather.locationSelected()
        }) {
            if (isDisposed) return@onBackgroundThread
            lastResolvedId = resolvedId
            delta.switched = true
            delta.all = true
            apply()
            onSelected?.invoke()
        }
    }

    /**
     * Forgets the selection.
     */
    fun reset() {
        threadController.assertThread()
        if (id == null) return
        id = null
        syncedResolvedId = null
        syncedInfo = null
        lastResolvedId = null
        delta.switched = true
        delta.all = true
        apply()
    }

    /**
     * Sets the landscape of the selected location, on the background thread where the infos live
     * (handed on there from another thread); the change comes back to this location's thread as
     * the info collection's change.
     */
    fun mainSelectLandscape(landscapeId: String) {
        val background = TimeUtils.getBackgroundThread()
        if (!background.isOwnerThread()) return background.post { mainSelectLandscape(landscapeId) }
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
