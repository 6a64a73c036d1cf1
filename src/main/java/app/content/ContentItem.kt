package app.content

import app.banner.list.ListItem
import app.weather2.Weather

/**
 * A location card of the location list: its title and subtitle, icon, info and action buttons,
 * and the location's current weather.
 */
abstract class ContentItem : ListItem() {
    enum class IconType {
        NONE
    }

    /**
     * A fixed card shows in the compact layout, with its progress and action button.
     */
    abstract val fixed: Boolean
    abstract val isExpanded: Boolean
    abstract val isLoading: Boolean

    /**
     * The weather is being loaded.
     */
    abstract val isBusy: Boolean

    abstract fun title(): String
    abstract fun subtitle(): String?
    abstract fun iconType(): IconType
    abstract fun isIconClickable(): Boolean
    abstract fun hasInfoButton(): Boolean
    abstract fun hasActionButton(): Boolean
    abstract fun actionIconType(): IconType
    abstract fun actionText(): String?

    /**
     * Null while the location has no weather loaded.
     */
    abstract fun weatherInfo(): Weather?
    abstract fun footnote2Text(): String?
}
