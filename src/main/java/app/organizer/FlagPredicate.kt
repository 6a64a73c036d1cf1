/*
 * A predicate that accepts only flagged items.
 */
package app.organizer

internal object FlagPredicate : (LandscapeViewItem) -> Boolean {
    override fun invoke(landscape: LandscapeViewItem): Boolean = landscape.isFlagged
}
