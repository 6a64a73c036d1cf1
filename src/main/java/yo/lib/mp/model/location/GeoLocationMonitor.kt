package yo.lib.mp.model.location

import location.LocationFix
import location.LocationMonitor
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Follows the device's geo location for the [LocationManager]: a fix whose location info is known
 * becomes the geo location info, and its id joins the visited locations.
 *
 * Clients ask for monitoring and for high accuracy by request/release pairs. While monitoring is
 * asked for, the location service's fixes (its last known one first) are followed: each fix's place
 * is asked of the location server and learnt as [locationInfoKnown].
 */
class GeoLocationMonitor(private val locationManager: LocationManager) {
    lateinit var locationService: LocationMonitor

    @JvmField
    val onLastGeoLocationChange = Signal<Event2>()

    private val visitedLocationIds = ArrayList<String>()
    private var monitoringRequestCount = 0
    private var highAccuracyRequestCount = 0
    private var isStarted = false
    private var infoTask: LocationInfoDownloadTask? = null
    /** How many of this monitor and the request tasks waiting for a fix use the service's monitoring. */
    private var serviceMonitoringCount = 0
    private val onFix = EventListener<LocationFix> { fix -> downloadInfo(fix) }

    fun start() {
        check(!isStarted) { "GeoLocationMonitor is already started" }
        isStarted = true
    }

    fun dispose() {
        isStarted = false
        if (monitoringRequestCount > 0) stopFollowing()
        monitoringRequestCount = 0
        highAccuracyRequestCount = 0
    }

    fun requestMonitoring() {
        monitoringRequestCount++
        if (monitoringRequestCount == 1) startFollowing()
    }

    fun releaseMonitoring() {
        check(monitoringRequestCount > 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
        if (monitoringRequestCount == 0) stopFollowing()
    }

    private fun startFollowing() {
        val service = locationService
        service.locationSignal.add(onFix)
        startServiceMonitoring()
        // the service's task hands the last known fix to locationSignal
        service.newLocationTask().start()
    }

    private fun stopFollowing() {
        val service = locationService
        service.locationSignal.remove(onFix)
        stopServiceMonitoring()
        infoTask?.cancel()
        infoTask = null
    }

    /** The first user of the service's monitoring starts it, the last one to let go stops it. */
    fun startServiceMonitoring() {
        if (serviceMonitoringCount++ == 0 && !locationService.monitoring) locationService.startMonitoring()
    }

    fun stopServiceMonitoring() {
        if (--serviceMonitoringCount == 0 && locationService.monitoring) locationService.stopMonitoring()
    }

    /** A newer fix replaces the place still being asked for an older one. */
    private fun downloadInfo(fix: LocationFix) {
        infoTask?.cancel()
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(fix.latitude.toFloat(), fix.longitude.toFloat()))
        task.onFinishSignal.addOnce {
            if (infoTask === task) infoTask = null
            val info = task.info
            if (task.isSuccess && info != null) locationInfoKnown(fix.latitude, fix.longitude, fix.altitude, fix.accuracy, info)
        }
        infoTask = task
        task.start()
    }

    fun requestHighAccuracy() {
        highAccuracyRequestCount++
    }

    fun releaseHighAccuracy() {
        check(highAccuracyRequestCount > 0) { "highAccuracyRequestCount is 0" }
        highAccuracyRequestCount--
    }

    /**
     * Ids of the locations found by geo location, in visit order, the newest last.
     */
    fun getVisitedLocationIds(): List<String> = visitedLocationIds

    /**
     * A fix at [latitude], [longitude] whose location info the server gave.
     */
    fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val id = info.id
        visitedLocationIds.remove(id)
        visitedLocationIds.add(id)
        while (visitedLocationIds.size > MAX_VISITED_COUNT) {
            visitedLocationIds.removeAt(0)
        }
        val geoLocationInfo = locationManager.geoLocationInfo
        geoLocationInfo.setLocationId(id)
        geoLocationInfo.setCoordinates(latitude.toFloat(), longitude.toFloat())
        geoLocationInfo.setAltitudeAndAccuracy(altitude, accuracy)
        geoLocationInfo.apply()
        onLastGeoLocationChange.dispatch(Event2(Event2.CHANGE))
    }

    companion object {
        private const val MAX_VISITED_COUNT = 20

        /**
         * Coordinates the geo location jobs use instead of the device's in debug runs, when
         * DEBUG_LOCATION is on.
         */
        @JvmField
        var DEBUG_LOCATION = false
        @JvmField
        var debugLatitude = Double.NaN
        @JvmField
        var debugLongitude = Double.NaN
    }
}
