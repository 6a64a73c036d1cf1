/*
 * Matches loading rows, compared by identity, or any row tagged "s".
 */
package app.stations

object LoadingItemFilter : (ListItem) -> Boolean {
    override operator fun invoke(it: ListItem): Boolean  = it.type === ItemType.TYPE_LOADING || it.tag == "s"
}
