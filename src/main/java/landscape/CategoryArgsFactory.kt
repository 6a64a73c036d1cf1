package landscape

import app.organizer.CategoryViewItem
import app.util.Bundle2

/**
 * Builds the arguments of the category page that the organizer opens (one category's items).
 */
object CategoryArgsFactory {
    fun create(locationId: String, isGeoLocation: Boolean, category: CategoryViewItem): Bundle2 {
        val args = Bundle2()
        args.putString("locationId", locationId)
        args.putBoolean("isGeoLocation", isGeoLocation)
        args.putString("category", category.toJson())
        return args
    }
}
