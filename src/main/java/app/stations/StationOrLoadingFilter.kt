/*
 * True for station or loading rows, comparing item types by identity.
 */
package app.stations

object StationOrLoadingFilter : (ListItem) -> Boolean {
    override operator fun invoke(it: ListItem) = it.type === ItemType.TYPE_STATION || it.type === ItemType.TYPE_LOADING
}
