package app.banner.list

/**
 * Supplies the rows that the location list adapter shows.
 */
fun interface ItemProvider {
    fun items(): List<ListItem>
}
