/*
 * Downloads one location's info and merges it into LocationInfoCollection. The URL is built by
 * createUrl before the task exists, since its result is passed to the JsonDownloadTask
 * constructor. When the JSON arrives, doJsonComplete reads the "location" node into a fresh
 * ServerLocationInfo. It then either adds a new LocationInfo or copies the content into the one
 * already held, and exposes the result as info. A missing node or a failed read ends the task with
 * an RsError, and info stays null.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.server.YoServer

/**
 * Downloads a location's info from the server ("request=world"), by id, by coordinates, or "auto"
 * for the location of the device's IP address, and puts it into [LocationInfoCollection].
 */
class LocationInfoDownloadTask(val request: ServerLocationInfoRequest) : JsonDownloadTask(createUrl(request)) {

    /**
     * The downloaded info as it stands in the collection.
     */
    var info: LocationInfo? = null
        private set

    override fun doJsonComplete() {
        val node = JsonHelpers.getObject(json, "location")
        if (node == null) {
            errorFinish(RsError("error", "Location missing", JsonHelpers.toJsonString(json)))
            return
        }
        val serverInfo = ServerLocationInfo()
        // When readJson returns false the task is failed with the node's text attached, and
        // nothing in the collection is touched.
        if (!serverInfo.readJson(node)) {
            errorFinish(RsError("error", "Location coordinates missing", JsonHelpers.toJsonString(node)))
            return
        }
        // getOrNull strips the "gn:" prefix, so a server id with or without it finds the same
        // entry.
        var result = LocationInfoCollection.getOrNull(serverInfo.id)
        if (result == null) {
            result = LocationInfo(serverInfo)
            LocationInfoCollection.put(result)
        } else {
            // The existing instance is kept and only its server content is replaced, so anyone
            // holding that LocationInfo sees the new data. Marking the whole delta before apply()
            // makes the change reported. Any delta the info dispatches on onChange is queued by
            // LocationInfoCollection until that collection's own apply().
            result.serverInfo.setContent(serverInfo)
            result.requestDelta().all = true
            result.apply()
        }
        info = result
    }

    companion object {
        private fun createUrl(request: ServerLocationInfoRequest): String {
            val url = YoServer.formatBaseUrlForWorldRequest()
            val id = request.id
            if (id != null) {
                // "auto" is sent verbatim; any other id gets the "gn:" prefix, e.g. "2640729"
                // becomes "gn:2640729".
                url.append("&location=").append(if (id == ServerLocationInfoRequest.AUTO) id else LocationId.normalizeId(id))
            } else {
                // Coordinates are used only when the request has no id.
                url.append("&lat=").append(request.latitude).append("&lon=").append(request.longitude)
            }
            if (request.isForceUpdate) url.append("&force_update=true")
            if (request.isBackground) url.append("&background")
            request.clientItem?.let { url.append("&citem=").append(it) }
            url.append("&output=json&format=2")
            url.append(YoServer.formatClientIdPostfix())
            return url.toString()
        }
    }
}
