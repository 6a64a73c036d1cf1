/*
 * Finds the LocationCategory whose value matches the string, or returns OTHER when none does.
 */
package app.radar.tile

fun locationCategoryOf(value: String): LocationCategory {
    for (category in LocationCategory.values()) {
        if (category.value == value) {
            return category
        }
    }
    return LocationCategory.OTHER
}
