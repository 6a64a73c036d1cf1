/*
 * Keeps the weather provider settings being edited for one location and writes them back through
 * LocationManager. selectLocation resolves an id into two LocationInfo records: the editable city
 * record in locationInfo, and the record from resolveId, exposed as resolvedLocation. The provider
 * and station setters change only locationInfo and do nothing before a city is resolved; with
 * applyNow, or later through applyChanges, they apply it, and most of them also invalidate and
 * apply the manager. isNightAt reports night from the sun's elevation.
 */
package app.stations

import geo.SunPositionCalculator
import app.core.CrashReporter
import app.core.Logger
import maps.LatLng2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class WeatherSettings {
    /**
     * Lazy, so the calculator is created only on the first isNightAt call.
     */
    private val sunTrackerHolder: Lazy<SunPositionCalculator> = lazy { SunPositionCalculator() }

    private val sunTracker: SunPositionCalculator
        get() = sunTrackerHolder.value

    private var selectedLocationId: String? = null
    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * Actual editable location we use for editing
     * It could be different from actual selected location, e.g. #home
     */
    private var locationInfo: LocationInfo? = null

    private var resolvedLocationInfo: LocationInfo? = null

    val selectedLocation: LocationInfo?
        get() = locationInfo

    fun reloadSelected() {
        this.selectLocation(locationManager.selectedId)
    }

    fun selectLocation(locationId: String) {
        this.selectedLocationId = locationId

        val resolvedCityId = locationManager.resolveCityIdOrNull(locationId)
        // When the id resolves to no city, locationInfo keeps whatever an earlier call set, while
        // selectedLocationId still changes.
        if (resolvedCityId != null)
            this.locationInfo = LocationInfoCollection.get(resolvedCityId)

        // Throws if resolveId returns null for the id.
        this.resolvedLocationInfo = LocationInfoCollection.get(checkNotNull(locationManager.resolveId(locationId)))
    }

    fun applyChanges() {
        // A null locationInfo skips only its own apply; the manager is still invalidated and
        // applied.
        locationInfo?.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    fun isNightAt(millis: Long, locationInfo: LocationInfo): Boolean {
        sunTracker.setTime(millis)
        return sunTracker.calculate(locationInfo.earthPosition).elevation < 0
    }


    fun getSelectedForecastProviderName(): String {
        // Falls back to the global default forecast provider when the location has none, and
        // returns "" when no name is known for that id.
        val providerId = getProviderId("forecast") ?: WeatherManager.resolveProviderId("forecast")
        return WeatherManager.getProviderName("forecast", providerId) ?: ""
    }

    val resolvedLocation: LocationInfo?
        get() = resolvedLocationInfo

    fun getProviderId(requestId: String): String? = locationInfo?.getProviderId(requestId)

    fun getEarthPosition(): LatLng2 {
        var latitude = 0.0
        var longitude = 0.0
        val info = this.locationInfo
        // Geolocation is used only for "#home" with geolocation enabled; otherwise the edited
        // location's position is used, and (0.0, 0.0) is returned when neither is available.
        if (locationManager.isGeoLocationEnabled && selectedLocationId == "#home") {
            val geoLocationInfo = locationManager.geoLocationInfo
            latitude = geoLocationInfo.latitude.toDouble()
            longitude = geoLocationInfo.longitude.toDouble()
        } else
            if (info != null) {
                val position = info.earthPosition
                latitude = position.latitude.toDouble()
                longitude = position.longitude.toDouble()
            }
        return LatLng2(latitude, longitude)
    }

    fun onProviderCleared(request: String) {
        val info = this.locationInfo
        if (info != null) {
            info.setProviderId(request, null)
            // Clearing the "current" provider also drops the chosen station.
            if ("current" == request) {
                info.stationInfo = null
            }
        }
    }

    fun onForecastProviderSelected(pid: String?, applyNow: Boolean) {
        var pid = pid
        Logger.log("WeatherSettingsUtil", "onForecastProviderSelected: $pid, apply=$applyNow")
        // An empty id is sent to the crash reporter and then treated as null, the same value
        // onProviderCleared sets for a request.
        if ("" == pid) {
            val exception = IllegalStateException("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string")
            CrashReporter.report(exception)
            pid = null
        }
        val info = this.locationInfo
        if (info != null) {
            info.setProviderId("forecast", pid)
            if (applyNow) {
                info.apply()
            }
        }
        // The manager is invalidated and applied even when no location is being edited.
        if (applyNow) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    fun onStationSelected(providerId: String?, stationInfo: StationInfo?, applyNow: Boolean) {
        Logger.log("WeatherSettingsUtil", "onStationSelected: providerId=$providerId, st=$stationInfo, apply=$applyNow")
        val info = this.locationInfo
        if (info != null) {
            info.setProviderId("current", providerId)
            info.stationInfo = stationInfo
            // Unlike the other setters, applyNow here applies only the LocationInfo and leaves the
            // manager alone.
            if (applyNow) {
                info.apply()
            }
        }
    }

    fun onCurrentProviderSelected(pid: String?, clearStation: Boolean, applyNow: Boolean) {
        Logger.log("WeatherSettingsUtil", "onCurrentProviderSelected: $pid, apply=$applyNow")

        val info = this.locationInfo
        if (info != null) {
            info.setProviderId("current", pid)
            // With clearStation false, an earlier station choice stays next to the new provider.
            if (clearStation) {
                info.stationInfo = null
            }
            if (applyNow) {
                info.apply()
            }
        }
        if (applyNow) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    companion object {
    }
}
