/*
 * Detects the device locale on a coroutine and loads the English strings, plus that language's
 * strings when it is another supported language. When the task finishes, it hands the locale id to
 * Localizer.
 */
package app.host

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.host2.HostApp
import app.prompt.SystemContext
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import java.util.Locale

class LocaleLoadTask : CoroutineTask(TimeUtils.getGlobalScope()) {
    private lateinit var localeId: String
    private var localeLang: String? = null

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val loc = Localizer
        // localeId is lateinit and set in doRun, so reading it here throws if doRun never ran.
        loc.systemLocale = localeId
        loc.locale = localeId
    }

    override fun doRun() {
        val jLocale: java.util.Locale = Locale.getDefault()
        val language = jLocale.language
        val country = jLocale.country
        localeId = Localizer.normalizeLocale(language, country)
        localeLang = Localizer.getLanguageCode(localeId)
        val array = LocationSync.locales.asList()
        val index = array.indexOf(localeLang)
        // A language missing from LocationSync.locales falls back to English for both id and
        // language, so only supported languages load their own strings.
        if (index == -1) {
            localeLang = "en"
            localeId = "en"
        }
        val systemContext = SystemContext.getInstance()
        val context = systemContext.context

        val englishLocale = context!!.resources.openRawResource(yo.app.R.raw.locale_en)
        HostApp.getInstance().getLocaleManager().loadLocaleStrings(englishLocale, "en")
        if (!BuildConfig.quiet) Logger.info("locale lang=" + localeLang)
        if (localeLang != null && localeLang != "en") {
            val localeStream = context.resources.openRawResource(yo.app.R.raw.locale)
            HostApp.getInstance().getLocaleManager().loadLocaleStrings(localeStream, localeId)
        }
    }

}
