package searchmodel

import app.content.ContentItem
import app.weather2.Weather

/**
 * A row of the location search list: one of the user's locations, or a place the location server
 * found for the query (isSearchResult). The list shows its name and description only.
 */
class LocationListItem(
    @JvmField val locationId: String,
    @JvmField var name: String,
    @JvmField var description: String? = null,
    @JvmField val isSearchResult: Boolean = false
) : ContentItem() {
    override val fixed = false
    override val isExpanded = false
    override val isLoading = false
    override val isBusy = false

    override fun title(): String = name
    override fun subtitle(): String? = description
    override fun iconType() = IconType.NONE
    override fun isIconClickable() = false
    override fun hasInfoButton() = false
    override fun hasActionButton() = false
    override fun actionIconType() = IconType.NONE
    override fun actionText(): String? = null
    override fun weatherInfo(): Weather? = null
    override fun footnote2Text(): String? = null

    override fun toString(): String = "LocationListItem: $locationId $name"
}
