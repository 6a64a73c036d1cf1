/*
 * Keeps the app's translation locale in step with the device locale. When a configuration change
 * brings a different language, it picks a language code, sets it on Localizer, loads strings from
 * the raw locale resource into Localizer.translations under that code, and invalidates DateNames.
 * The last applied Locale is kept for comparison with the next change.
 */
package app.host2

import android.content.res.Configuration
import app.core.CrashReporter
import app.debug2.DateNames
import app.debug2.Localizer
import app.host.LocaleLoadTask
import app.host.LocationSync
import app.json.JsonUtils
import app.prompt.Log2
import app.prompt.SystemContext
import app.check.Assertions
import org.json.JSONException
import org.json.JSONObject
import yo.app.R
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class LocaleManager {
    private var locale = Locale.getDefault()

    init {
        val localizer = Localizer
        localizer.loadTask = LocaleLoadTask()
    }

    private fun applyLocale(newLocale: Locale) {
        val language = newLocale.language
        val country = newLocale.country
        var languageCountryCode = Localizer.normalizeLocale(language, country)
        val code = Localizer.getLanguageCode(languageCountryCode)
        val supported = LocationSync.locales
        // If the derived language code is not in LocationSync.locales, en replaces the normalized
        // code.
        if (!listOf(*supported).contains(code)) {
            languageCountryCode = "en"
        }
        Localizer.systemLocale = languageCountryCode
        Localizer.locale = languageCountryCode

        // load external strings
        val context = SystemContext.getInstance().context
        val config = context.resources.openRawResource(R.raw.locale)
        loadLocaleStrings(config, languageCountryCode)
        locale = newLocale
        DateNames.invalidate()
    }

    private fun parseStrings(json: JSONObject): Map<String, String> {
        val result: MutableMap<String, String> = HashMap()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values that are not strings, such as numbers or nested objects, are skipped rather
            // than converted.
            val value = json[key] as? String ?: continue
            result[key] = value
        }
        return result
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val newLocale = newConfig.locale
        // Only the language is compared, so a country-only change such as en_US to en_GB reapplies
        // nothing.
        if (!Assertions.equal(newLocale.language, locale.language)) {
            applyLocale(newLocale)
        }
    }

    fun loadLocaleStrings(stream: InputStream?, locale: String) {
        val json = try {
            JsonUtils.parseJsonObject(stream)
        } catch (e: IOException) {
            CrashReporter.recordException(e)
            null
        } catch (e: JSONException) {
            CrashReporter.recordException(e)
            null
        }
        // A read or parse failure is reported and then handled like a missing file: a warning is
        // logged and translations are left as they were.
        if (json == null) {
            Log2.warning("locale was not found, locale=$locale")
            return
        }
        try {
            Localizer.translations.put(locale, parseStrings(json))
        } catch (e: JSONException) {
            CrashReporter.recordException(e)
        }
    }
}
