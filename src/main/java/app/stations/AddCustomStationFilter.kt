/*
 * Predicate that keeps rows typed as add-custom-station, error or station, plus any row tagged
 * "s".
 */
package app.stations

object AddCustomStationFilter: (ListItem) -> Boolean {
    override operator fun invoke(it: ListItem) = it.type == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION
            || it.type == ItemType.TYPE_ERROR || it.type == ItemType.TYPE_STATION
            || it.tag == "s"
}
