/*
 * Builds a Nearby category from the landscapes the server lists for the current location and
 * appends it to the category list passed to filter. setLocationInfo must run before filter,
 * because loadItems reads the lateinit location and otherwise throws
 * UninitializedPropertyAccessException. convertItems turns each server entry into a
 * NearbyLandscapeItem, and loadItems wraps that conversion with timing logs.
 */
package app.organizer

import app.core.Logger
import app.debug2.Localizer
import app.filter.LandscapeFilter
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo

class LocationLandscapeRepository: LandscapeFilter {

    private lateinit var myLocationInfo: LocationInfo

    private fun convertItems(serverItems: Array<ServerLocationInfo.LandscapeItem>?): List<NearbyLandscapeItem> {
        val nearbyItems = mutableListOf<NearbyLandscapeItem>()
        // A location with no landscape array yields an empty list, and filter then leaves the
        // categories unchanged.
        if (serverItems == null) return nearbyItems
        for (serverItem in serverItems) {
            val landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(serverItem.shortId)
            val item = NearbyLandscapeItem(landscapeId)
            item.title = serverItem.name
            // Throws IllegalStateException for an entry without a shortId.
            item.shortId = checkNotNull(serverItem.shortId)
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(serverItem.shortId)

            val info = LandscapeInfoCollection.get(landscapeId)
            item.fromServer = true
            item.hasNightView = serverItem.hasView(LandscapeViewInfo.ID_NIGHT)
            // Every converted server entry is marked unlocked and fromServer.
            item.unlocked = true
            // hasManifest is set only when a locally known LandscapeInfo for the resolved id has a
            // manifest.
            if (info != null && info.hasManifest) {
                item.hasManifest = true
            }
            nearbyItems.add(item)
        }
        return nearbyItems
    }

    private fun loadItems(): List<LandscapeViewItem> {
        Logger.log(TAG,"loadItems: started")
        val start = System.currentTimeMillis()
        val serverItems = myLocationInfo.serverInfo.landscapeItems
        val combinedItems = mutableListOf<LandscapeViewItem>()
        val nearbyItems = convertItems(serverItems)
        combinedItems.addAll(nearbyItems)
        val dt = System.currentTimeMillis() - start
        Logger.log(TAG,"loadItems: finished in $dt ms with ${nearbyItems.size} items")
        return combinedItems
    }

    override fun filter(categories: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("near", Localizer.translate("Nearby"))
        val receivedItems = loadItems()
        if (receivedItems.isNotEmpty()) {
            category.items.addAll(receivedItems)
        }
        // With no items, no Nearby category is added. In both cases the same mutable list is
        // changed in place and returned.
        if (receivedItems.isEmpty()) return categories
        categories.add(category)
        return categories
    }

    fun setLocationInfo(locationInfo: LocationInfo) {
        this.myLocationInfo = locationInfo
    }

    companion object {
        private const val TAG = "LocationLandscapeRepository"
    }
}
