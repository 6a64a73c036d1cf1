/*
 * Holds the current locale and the per-locale translation dictionaries, and turns English keys
 * into localized text. Setting locale updates the right-to-left flags and dispatches onChange.
 * translate looks in the current locale's dictionary, then in the "en" dictionary, and otherwise
 * returns the key itself. format builds on translate to fill {n} placeholders, and the label and
 * text helpers add language-specific choices on top of it. systemLocale is a separate value that
 * translate requires and that the language checks read.
 */
package app.debug2

import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2

object Localizer {
    /**
     * Dictionaries keyed by locale string, each mapping an English key to its translation; the
     * "en" entry serves as the fallback.
     */
    val translations = HashMap<String, Map<String, String>>()

    @JvmStatic
    var locale: String? = null
        set(value) {
            // Assigning the current value returns early, so no event is dispatched. Assigning null
            // after a value has been set fails in checkNotNull.
            if (field == value) return
            checkNotNull(value)
            field = value
            localeSet = true
            val code = getLanguageCode(requireLocale())
            // The language code decides layout direction, so "ar-EG" and "fa" turn right-to-left
            // on and every other language turns it off.
            rightToLeftLayout = code == "ar" || code == "fa"
            rightToLeft = rightToLeftLayout
            onChange.dispatch(null)
        }

    /**
     * Becomes true on the first non-null assignment of locale and is not reset anywhere in this
     * object.
     */
    var localeSet: Boolean = false
        private set
    @JvmField
    var rightToLeft: Boolean = false

    /**
     * Text debug mode: text fields lay out their glyph bitmaps.
     */
    @JvmField
    var debug: Boolean = false
    @JvmField
    var rightToLeftLayout: Boolean = false

    lateinit var loadTask: Task2

    @JvmField
    var onChange = Signal<Event2?>()
    @JvmStatic
    var systemLocale: String? = null

    /**
     * Joins language and country with a dash when a country is given, then maps a few combinations
     * to other strings. ("zh", "TW") gives "zh-TW" and then "cht", while ("en", "") stays "en".
     */
    @JvmStatic
    fun normalizeLocale(isoLanguage: String, isoCountry: String): String {
        var locale = isoLanguage
        if (isoCountry != "") {
            locale += "-$isoCountry"
        }
        if ("zh-CN" == locale) {
            locale = "chs"
        }
        if ("zh-HK" == locale) {
            locale = "cht"
        }
        if ("zh-TW" == locale) {
            locale = "cht"
        }
        if ("nb-NO" == locale) {
            locale = "no-NO"
        }
        if ("in-ID" == locale) {
            locale = "id"
        }
        return locale
    }

    // Replaces {n} placeholders in the translated text with the matching argument
    @JvmStatic
    fun format(key: String, vararg args: String): String {
        val src: String = translate(key)
        val len: Int = src.length
        var result = ""
        var bracket = false
        var replacement = ""
        // Walks the text one character at a time. A "{" sets bracket, and the digits that follow
        // are collected in replacement until "}".
        var i = 0
        while (i < len) {
            val ii = i + 1
            val ch = src.substring(i, ii)
            var d = -1
            try {
                d = Integer.parseInt(ch)
            } catch (e: NumberFormatException) {
                // ignore error
            }
            var consumed = false
            if (bracket) {
                if (d != -1) {
                    replacement += d
                    consumed = true
                } else if ("}" == ch) {
                    var index = -1
                    try {
                        index = Integer.parseInt(replacement)
                    } catch (e: NumberFormatException) {
                        // ignore
                    }
                    // An index outside args is logged and nothing is appended, so "{3}" with two
                    // arguments is dropped from the result.
                    if (index < 0 || index + 1 > args.size) {
                        Logger.severe("Unexpected index value, index=$index, arguments.length=${args.size}, key=$key")
                    } else {
                        result += args[index]
                        replacement = ""
                    }
                    bracket = false
                    consumed = true
                }
            }
            if (consumed) {
                i = ii
                continue
            }
            if ("{" == ch) {
                bracket = true
                i = ii
                continue
            }
            // Any other character is copied and closes an open placeholder, so "{a}" becomes "a}".
            // "{0} days left" with the argument "5" becomes "5 days left".
            result += ch
            bracket = false
            i = ii
        }
        return result
    }

    @JvmStatic
    fun get(key: String): String = translate(key)

    @JvmStatic
    fun getCurrentLocale(): String? = locale

    val isRightToLeft: Boolean
        get() = rightToLeft

    @JvmStatic
    val instance: Localizer
        get() = this

    @JvmStatic
    fun translate(key: String): String {
        // With no locale set, keys pass through unchanged. With a locale set but no systemLocale,
        // the call throws.
        if (locale == null) return key
        if (systemLocale == null) {
            throw IllegalStateException("ourSystemLocale is null")
        }
        var translation: String? = getTranslation(key)
        // An empty translation counts as missing, so the English dictionary is tried and then the
        // key itself is used.
        if (translation == null || translation == "") {
            // fall back to the English dictionary
            translation = translations.get("en")?.get(key)
        }
        return if (translation != null && translation != "") translation else key
    }

    @JvmStatic
    val doneLabel: String
        get() {
            if ("en" == getLanguageCode(requireLocale())) {
                return "Done"
            }
            var label = translate("Done")
            // translate returns the key when no translation exists. An unchanged "Done" therefore
            // means the translation is missing, and "Finish" is tried instead.
            if (label == "Done") {
                label = translate("Finish")
            }
            return label
        }

    /**
     * Strips the country only when the dash is at index 2, so "pt-BR" gives "pt" while "fil-PH"
     * and "chs" are returned whole.
     */
    @JvmStatic
    fun getLanguageCode(locale: String): String {
        if (locale == "") return locale
        if (locale.indexOf("-") == 2) {
            return locale.substring(0, 2)
        } else return locale
    }

    @JvmStatic
    fun getTranslation(key: String): String? {
        val bin: Map<String, String>? = translations[locale]
        return bin?.get(key)
    }

    @JvmStatic
    val optionsLabel: String
        get() {
            val label = translate("Options")
            return if ("Options" == label) "Settings" else label
        }

    @JvmStatic
    val isCyrillic: Boolean
        get() {
            // These checks read systemLocale rather than the selected locale, and they return
            // false when it is null.
            val locale = systemLocale ?: return false
            val languageCode = getLanguageCode(locale).lowercase()
            return languageCode == "ru" || languageCode == "uk" || languageCode == "be"
        }

    @JvmStatic
    val isFinnish: Boolean
        get() {
            val locale = systemLocale ?: return false
            val languageCode = getLanguageCode(locale).lowercase()
            return languageCode == "fi"
        }

    @JvmStatic
    val isEnglishUk: Boolean
        get() = systemLocale == "en-UK" || systemLocale == "en-GB"

    @JvmStatic
    val isEnglishUs: Boolean
        get() = systemLocale == "en-US"

    fun requireLocale(): String = checkNotNull(locale)

    fun getDaysLeftText(daysNumber: Int): String {
        var text = format("{0} days left", daysNumber.toString())
        // Russian uses a different noun form after the number 3, so the word is swapped only in
        // that case.
        if (getLanguageCode(requireLocale()) == "ru" && daysNumber == 3) {
            text = text.replace("дней", "дня")
        }
        return text
    }

    fun getWatchVideoDaysText(daysNumber: Int): String {
        var text = format("Watch a short video to unlock the landscape for {0} days", daysNumber.toString())
        if (getLanguageCode(requireLocale()) == "ru" && daysNumber == 3) {
            text = text.replace("дней", "дня")
        }
        return text
    }

    val watchAdText: String
        get() {
            val languageCode = getLanguageCode(requireLocale())
            // English gets fixed text; other languages translate the "Watch video" key.
            if (languageCode == "en") return "Watch ad"
            return translate("Watch video")
        }
}
