/*
 * Rewrites stored landscape ids in every saved location and in the geolocation info: each id the
 * condition accepts is swapped for the value replace returns. Every change is logged and the
 * changed object is applied at once, then the location collection and the location manager are
 * applied last.
 */
package landscape.storage

import app.core.Logger
import app.util.GeoUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Utility class to replace landscape ids in locations and geolocation info.
 */
class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        GeoUtils.flushWorker()

        for (entry in LocationInfoCollection.map.entries) {
            val value = entry.value
            // Locations with no landscape id are skipped, not passed to the condition.
            val landscapeId = value.landscapeId ?: continue
            if (!condition(landscapeId)) continue
            val newId = replace(landscapeId)
            Logger.log("LandscapeIdReplacer", "replace: location landscapeId $landscapeId with $newId")
            value.landscapeId = newId
            value.apply()
        }

        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val landscape = geoLocationInfo.landscape
        if (landscape != null && condition(landscape)) {
            val newId = replace(landscape)
            Logger.log("LandscapeIdReplacer", "replace: geolocation landscapeId $landscape with $newId")
            geoLocationInfo.landscape = newId
            geoLocationInfo.apply()
        }
        // These run even when nothing was replaced.
        LocationInfoCollection.apply()
        locationManager.apply()
    }
}
