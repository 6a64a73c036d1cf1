/*
 * Groups the app's generated resource ids under short names: view ids of a location card, the
 * location list's row layouts, and dimension ids. Each field holds an integer id, not the resource
 * itself.
 */
package app.res

import app.R

/**
 * View ids of a location card in the location list.
 */
object LocationCardIds {
    val title = R.id.title
    val icon = R.id.icon
    val infoButton = R.id.info_button
    val subtitle = R.id.subtitle
    val progress = R.id.progress
    val actionButton = R.id.action_button
    val extraContainer = R.id.extra_container
    val footnote = R.id.footnote
    val footnote2 = R.id.footnote2
    val temperature = R.id.temperature
    val weatherProgress = R.id.weather_progress
}

/**
 * Layouts of the location list's rows.
 */
object LayoutIds {
    val banner = R.layout.location_banner_item
    val contentItem = R.layout.location_card_item
    val contentItemCompact = R.layout.location_card_compact_item
    val weather_properties_fragment = R.layout.weather_properties_fragment
    val property_item = R.layout.property_item
}

/**
 * Dimension resource ids; each is an id to look up in the resources, not a size in pixels.
 */
object Dimens {
    val iconPadding = R.dimen.icon_padding
    val thumbnailCornerRadius = R.dimen.thumbnail_corner_radius
    val coverMinWidth = R.dimen.cover_min_width
    val coverMargin = R.dimen.cover_margin
}
