/*
 * Pairs a landscape with its category and its index within that category, forming the item each
 * browse card binds; toString gives a compact debug form.
 */
package tv.organizer

import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

data class LandscapeCardItem(
    val position: Int,
    val category: CategoryViewItem,
    val landscape: LandscapeViewItem
) {
    override fun toString(): String {
        return "pos=$position, cat=${category.id}, landscape=${landscape.landscapeId}"
    }
}
