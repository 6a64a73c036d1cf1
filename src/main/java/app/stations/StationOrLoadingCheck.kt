/*
 * Predicate matching station or loading rows by identity of their item type.
 */
package app.stations

object StationOrLoadingCheck: (ListItem) -> Boolean {
    override operator fun invoke(it: ListItem) = it.type === ItemType.TYPE_STATION || it.type === ItemType.TYPE_LOADING
}
