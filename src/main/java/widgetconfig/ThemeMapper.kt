package widgetconfig

import yo.widget.WidgetConfig

/**
 * Reads the widget theme stored in the options.
 */
object ThemeMapper {
    /**
     * The theme stored as [value]; an unknown value gives the dark theme.
     */
    @JvmStatic
    fun fromValue(value: Int): WidgetConfig.Theme {
        return WidgetConfig.Theme.entries.firstOrNull { it.value == value } ?: WidgetConfig.Theme.THEME_DARK
    }
}
