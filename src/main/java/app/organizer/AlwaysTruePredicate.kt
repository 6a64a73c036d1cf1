/*
 * A predicate that accepts every LandscapeViewItem.
 */
package app.organizer

internal object AlwaysTruePredicate : (LandscapeViewItem) -> Boolean {
    override fun invoke(it: LandscapeViewItem): Boolean = true
}
