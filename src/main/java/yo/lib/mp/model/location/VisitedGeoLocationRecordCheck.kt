/*
 * Chooses which cached weather record to return while searching visited geo-locations from newest
 * to oldest. It compares one old geo-location's distance from the current home position with the
 * manager's transient weather radius. Outside the radius it returns null. An updated record is
 * returned at once. Otherwise it asks the manager to search the previous index and picks a result
 * in a fixed order of preference.
 */
package yo.lib.mp.model.location

import app.core.CrashReporter
import app.core.Logger
import app.util.GeoUtils
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Checks whether an old visited geo-location lies within the transient weather radius of home.
 * If its record is not updated, the search goes on with the previous visited geo-location.
 *
 * @param oldInfo  the visited geo-location being checked
 * @param callback will be called with best weather record found or null if not found
 */
class VisitedGeoLocationRecordCheck internal constructor(
    private val oldInfo: LocationInfo,
    private val locationManager: LocationManager,
    private val callback: WeatherCacheRecord.Callback,
    private val async: Boolean,
    private val requestId: String,
    private val visitedGeoLocationIndex: Int
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        val earthPosition = oldInfo.earthPosition
        // checkNotNull throws IllegalStateException when the manager's geo-location has no id. The
        // home info is then read from LocationInfoCollection.
        val locationId = checkNotNull(locationManager.geoLocationInfo.locationId)
        val info = LocationInfoCollection.get(locationId)
        val homeEarthPosition = info.earthPosition
        // distance in meters
        val distance = GeoUtils.distanceMeters(
            earthPosition.latitude.toDouble(), earthPosition.longitude.toDouble(),
            homeEarthPosition.latitude.toDouble(), homeEarthPosition.longitude.toDouble()
        )
        val radius = locationManager.transientWeatherRadiusMeters
        // The comparison is strict. With a radius of 50000 m, a distance of exactly 50000 m counts
        // as outside.
        val insideRadius = distance < radius
        // A null record counts as not updated.
        val updated = record != null && record.isUpdated()
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            // The distance is logged in kilometres, so 12500 m shows as 12.5.
            Logger.info(
                "old geo-location, name=" + oldInfo.getName()
                        + ", id=" + oldInfo.id
                        + ", distance=" + distance / 1000
                        + ", insideRadius=" + insideRadius
                        + ", expired=" + (if (record == null) "null" else record.isExpired)
                        + ", updated=" + (if (record != null) updated else "null")
                        + ", home name=" + info.getName()
            )
        }
        // Being outside the radius ends the search here with null. Older entries are not checked.
        if (!insideRadius) {
            callback.run(null)
            return
        }
        if (updated) {
            callback.run(record)
            return
        }
        // The search continues with the previous index. The callback below weighs that result
        // against this record.
        locationManager.deepFindBestTransientWeatherRecord(
            async,
            requestId,
            visitedGeoLocationIndex - 1,
            object : WeatherCacheRecord.Callback {
                override fun run(newRecord: WeatherCacheRecord?) {
                    // An updated older record is preferred over this one, which was not updated.
                    if (newRecord != null && newRecord.isUpdated()) {
                        callback.run(newRecord)
                        return
                    }
                    // Next comes this record, if not expired. A missing download time is reported
                    // and this choice is skipped.
                    if (record != null && !record.isExpired) {
                        if (record.getDownloadTime() != null) {
                            callback.run(record)
                            return
                        } else {
                            CrashReporter.recordException(
                                IllegalStateException(
                                    "record.getDownloadTime() is null"
                                )
                            )
                        }
                    }
                    // Next comes the older record, if not expired, with the same download-time
                    // check.
                    if (newRecord != null && !newRecord.isExpired) {
                        if (newRecord.getDownloadTime() != null) {
                            callback.run(newRecord)
                            return
                        } else {
                            CrashReporter.recordException(
                                IllegalStateException(
                                    "record.getDownloadTime() is null"
                                )
                            )
                        }
                    }
                    // As a last resort, this record is used even if expired, as long as it has a
                    // download time. An expired older record is never chosen.
                    if (!(record?.getDownloadTime() == null)) {
                        callback.run(record)
                        return
                    }
                    callback.run(null)
                }
            })
    }

}
