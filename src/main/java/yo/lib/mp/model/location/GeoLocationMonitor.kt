package yo.lib.mp.model.location

import location.LocationMonitor
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

/**
 * Follows the device's geo location for the [LocationManager]: a fix whose location info is known
 * becomes the geo location info, and its id joins the visited locations.
 *
 * Clients ask for monitoring and for high accuracy by request/release pairs.
 */
class GeoLocationMonitor(private val locationManager: LocationManager) {
    lateinit var locationService: LocationMonitor

    @JvmField
    val onLastGeoLocationChange = Signal<Event2>()

    private val visitedLocationIds = ArrayList<String>()
    private var monitoringRequestCount = 0
    private var highAccuracyRequestCount = 0
    private var isStarted = false

    fun start() {
        check(!isStarted) { "GeoLocationMonitor is already started" }
        isStarted = true
    }

    fun dispose() {
        isStarted = false
        monitoringRequestCount = 0
        highAccuracyRequestCount = 0
    }

    fun requestMonitoring() {
        monitoringRequestCount++
    }

    fun releaseMonitoring() {
        check(monitoringRequestCount > 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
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
