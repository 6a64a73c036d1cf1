/*
 * Maps location ids to concrete landscape ids and persists the random-landscape controller's
 * state. findLandscapeIdForLocationId picks an abstract id from the location's info, the geo
 * location's native landscape and the device type. resolveLandscapeId then turns "#random" into
 * the controller's current id. Saving is deferred: invalidate() raises a flag, and apply() writes
 * once and clears it. The lookups and start() assert that they run on the background thread.
 */
package yo.lib.mp.model

import app.core.ThreadUtils
import settings.AppSettings.DeviceType
import rs.lib.mp.json.JsonHelpers
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection
import java.util.HashMap

class LandscapeManager {
    /**
     * Built with this manager as its owner; save() asks it to write its fields into the JSON map.
     */
    val randomController = RandomLandscapeController(this)

    private var isInvalid = false

    private fun save() {
        val map = HashMap<String, JsonElement>()
        randomController.writeJson(map)
        val json = JsonHelpers.toJsonString(JsonObject(map))
        LandscapeRepository.WriteOptionsJsonTask(json).start()
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        save()
    }

    /**
     * Finds the landscape id for the location, falling back to the village landscape.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        ThreadUtils.getBackgroundThread().assertThread()
        val manager = YoModel.locationManager
        val cityId = manager.resolveCityIdOrNull(locationId)
        val locationInfo = LocationInfoCollection.getOrNull(cityId) ?: return "com.yowindow.village"
        var landscapeId = locationInfo.findLandscapeId()
        // native landscape id of the geo location
        var nativeLandscapeId = manager.geoLocationInfo.landscape
        val isHome = locationId == "#home" && manager.isGeoLocationEnabled
        val isGlobalLandscape = "#global" == landscapeId
        // isGlobalLandscape keeps the location's original value, so the home check below still
        // sees "#global" after the id is replaced here. Example: the location's landscape is
        // "#global", geo location is enabled and the native id is N, so the result is N; with geo
        // location disabled the result is the village fallback id.
        if (isGlobalLandscape) {
            landscapeId = if (manager.isGeoLocationEnabled && nativeLandscapeId != null) {
                nativeLandscapeId
            } else {
                "com.yowindow.village"
            }

        }
        if (isHome) {
            // On a tablet the home location ignores its own landscape. It uses only the native
            // one, or the village fallback id when there is none.
            if (DeviceType.isTablet()) {
                return nativeLandscapeId ?: "com.yowindow.village"
            }
            if ((landscapeId == null || isGlobalLandscape) && nativeLandscapeId != null) {
                landscapeId = nativeLandscapeId
            }
        }
        if (landscapeId == null) landscapeId = "com.yowindow.village"
        return landscapeId
    }

    fun invalidate() {
        isInvalid = true
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        ThreadUtils.getBackgroundThread().assertThread()
        // Only the exact "#random" id is mapped; every other id, including "#global", passes
        // through unchanged.
        return if (abstractLandscapeId == "#random") {
            randomController.currentId
        } else {
            abstractLandscapeId
        }
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        ThreadUtils.getBackgroundThread().assertThread()
        val landscapeId = findLandscapeIdForLocationId(locationId)
        return resolveLandscapeId(landscapeId)
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        ThreadUtils.getBackgroundThread().assertThread()
        if (landscapeId == null) return null
        return resolveLandscapeId(landscapeId)
    }

    fun start() {
        ThreadUtils.getBackgroundThread().assertThread()
        randomController.start()
    }
}
