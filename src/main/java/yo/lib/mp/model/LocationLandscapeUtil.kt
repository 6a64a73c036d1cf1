/*
 * Tracks which photo landscapes tied to a location the user has been told about. Both functions
 * walk the landscape items in the location's server info, map each short id to a photo landscape
 * URL and look up its info; items with no info are skipped. One function lists the short ids not
 * yet notified, and the other sets their notified flag and saves.
 */
package yo.lib.mp.model

import app.core.ThreadUtils
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

object LocationLandscapeUtil {
    /**
     * Returns short ids of the location's landscapes that are not notified yet.
     */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        ThreadUtils.getBackgroundThread().assertThread()
        if (locationId == null) return arrayOf()
        val serverInfo = LocationInfoCollection.get(locationId).serverInfo
        val items: Array<ServerLocationInfo.LandscapeItem>? = serverInfo.landscapeItems
        if (items.isNullOrEmpty()) return arrayOf()

        val list = ArrayList<String>()
        for (item in items) {
            // An item without a short id makes checkNotNull throw IllegalStateException rather
            // than being skipped.
            val shortId = checkNotNull(item.shortId)

            val url = LandscapeServer.resolvePhotoLandscapeUrl(shortId)
            val info = LandscapeInfoCollection.get(url)
            if (info == null) {
                continue
            }
            if (!info.isNotified) {
                // Order follows landscapeItems; a null location id or no items gives an empty
                // array.
                list.add(shortId)
            }
        }
        return list.toTypedArray()
    }

    /**
     * Marks all landscapes of the location as notified.
     */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        ThreadUtils.getBackgroundThread().assertThread()
        if (locationId == null) return
        val serverInfo = LocationInfoCollection.get(locationId).serverInfo
        val items: Array<ServerLocationInfo.LandscapeItem>? = serverInfo.landscapeItems
        if (items == null) return
        if (items.isEmpty()) return

        for (item in items) {
            val shortId = checkNotNull(item.shortId)

            val url = LandscapeServer.resolvePhotoLandscapeUrl(shortId)
            val info = LandscapeInfoCollection.get(url)
            if (info == null) {
                continue
            }
            if (!info.isNotified) {
                info.isNotified = true
                // Each changed info is applied first. The collection is applied once after the
                // loop, even when nothing changed.
                info.apply()
            }
        }
        LandscapeInfoCollection.apply()
    }
}
