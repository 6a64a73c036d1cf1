/*
 * Rewrites stored landscape ids after a migration, using a map from old id to new id. Every
 * collected location, and then the geolocation info, whose id is a key in the map gets the mapped
 * id and is applied individually. If anything changed, the location manager is invalidated and
 * applied once at the end.
 */
package app.filter

import app.core.Logger
import app.core.ThreadUtils.flushWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

object LandscapeReferenceUpdater {
    fun updateLandscapeReferences(migratedIdMap: Map<String, String>) {
        Logger.info("updateLandscapeReferences()")
        flushWorker()
        var needToApply = false
        // The loop runs over a cloned id list rather than the live collection.
        val locationIds = LocationInfoCollection.cloneCollectedIds()
        for (locationId in locationIds) {
            val info = LocationInfoCollection.get(locationId)
            // The !! throws NullPointerException if a collected id has no info.
            val landscapeId = info!!.landscapeId
            if (migratedIdMap.containsKey(landscapeId)) {
                val newId = migratedIdMap[landscapeId]
                info.landscapeId = newId
                needToApply = true
                Logger.info("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=$locationId")
                info.apply()
            }
        }

        val locationManager = YoModel.locationManager
        val info = locationManager.geoLocationInfo
        val id = info.landscape
        if (migratedIdMap.containsKey(id)) {
            info.landscape = migratedIdMap.getValue(id)
            needToApply = true
            Logger.info("updateLandscapeReferences: updating landscapeId=$id in geolocation")
            info.apply()
        }

        // Example: with map {"a" to "b"} and one location using "a", that location becomes "b" and
        // the manager applies once. An empty map changes nothing and skips this step.
        if (needToApply) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }
}
