package app.resources

import app.R

/**
 * Drawables of the landscapes: the miniatures that stand for a landscape in its card, and the
 * picture a thumbnail shows while it loads.
 */
object Drawables {
    @JvmField
    val miniature_station = R.drawable.miniature_station
    @JvmField
    val miniature_ocean = R.drawable.miniature_ocean
    @JvmField
    val thumbnailPlaceholder = R.drawable.thumbnail_placeholder
}
