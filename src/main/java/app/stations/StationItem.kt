/*
 * List row for one station of a provider, carrying selectability, status, data flag, coordinates,
 * distance and details; it is typed as a station and has no summary. isAerisProvider compares
 * providerId once and caches the result.
 */
package app.stations

import app.debug2.Localizer
import units.UnitManager
import yo.lib.mp.model.location.StationInfo

class StationItem(
        id: String,
        name: String,
        val providerId: String,
        var stationInfo: StationInfo? = null
) : ProviderItem(ItemType.TYPE_STATION, id, name, null) {

    var selectable: Boolean = false
    var statusText : String? = null
    var hasData = false
    var latitude = 0.0
    var longitude = 0.0
    var distanceKm = Float.NaN
    var details = ""

    private val aerisCheck =  lazy { "aeris" == providerId }
    val isAerisProvider get() = aerisCheck.value

    val distanceText: String
        get() {
            if (java.lang.Float.isNaN(distanceKm)) return ""
            val distanceText = UnitManager.format("distance", distanceKm * 1000, true)
            return Localizer.translate("Distance") + " - " + distanceText
        }

    override fun toString(): String {
        return super.toString() + ": " + itemId + "/" + providerId
    }

}
