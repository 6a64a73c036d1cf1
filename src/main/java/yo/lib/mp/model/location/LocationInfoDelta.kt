package yo.lib.mp.model.location

/**
 * What changed in one [LocationInfo] since its last apply().
 */
class LocationInfoDelta(@JvmField val id: String) {
    @JvmField
    var all = false
    @JvmField
    var landscape = false
    @JvmField
    var stationInfo = false

    /**
     * The server's info of the location changed (a provider or station the server picked).
     */
    @JvmField
    var server = false

    fun setStationInfo(value: Boolean) {
        stationInfo = value
    }

    fun setServer(value: Boolean) {
        server = value
    }

    /**
     * Landscapes of the location that the server marks new or to be reloaded.
     */
    fun getLandscapeItems(): List<ServerLocationInfo.LandscapeItem> {
        val items = LocationInfoCollection.getOrNull(id)?.serverInfo?.landscapeItems ?: return emptyList()
        return items.filter { it.isNew || it.isReloadRequired }
    }

    override fun toString(): String {
        return "id=$id, all=$all, landscape=$landscape, stationInfo=$stationInfo, server=$server"
    }
}
