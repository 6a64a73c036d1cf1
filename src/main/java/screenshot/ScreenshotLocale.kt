package screenshot

import app.debug2.Localizer

/**
 * The locales the store screenshots are taken in: the current one and each one the app has
 * translations for. A locale's photoIds name the photo landscape of a shot (by shot id); none are
 * known here, so photo shots use the default photo.
 */
object ScreenshotLocale {
    class LocaleItem(val id: String, val photoIds: Map<String, String>)

    val localeItems: List<LocaleItem>
        get() = (Localizer.translations.keys + (Localizer.locale ?: "en")).distinct().sorted().map { LocaleItem(it, emptyMap()) }
}
