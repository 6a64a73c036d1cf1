/*
 * Builds localized month and weekday name lists on first access by translating fixed English names
 * through Localizer, then derives three-letter and two-letter forms from them. Every public getter
 * calls ensureInitialized, which fills all five lists in one pass and clears the pending flag.
 * invalidate sets the flag again so the next read rebuilds everything. formatDate reads the
 * two-letter list to print a day of the month with its weekday.
 */
package app.debug2

import app.core.BuildConfig
import app.time.CalendarFactory
import java.util.Calendar

object DateNames {
    /**
     * English source words, Sunday first; each derived name list keeps this index order.
     */
    private val englishLongDays = arrayOf<String>("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val englishMonths = arrayOf<String>("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
    private val englishTwoLetterDays = arrayOf<String>("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")

    private lateinit var ourShortMonthNames: MutableList<String>
    private lateinit var ourLongMonthNames: MutableList<String>
    private lateinit var ourShortDayNames: MutableList<String>
    private lateinit var ourLongDayNames: MutableList<String>
    private lateinit var ourTwoLetterDayNames: MutableList<String>

    /**
     * True while the lists below are unbuilt or stale; the lateinit fields must not be read before
     * ensureInitialized has run once.
     */
    private var pending = true

    private fun initLongMonthNames() {
        ourLongMonthNames = ArrayList()
        for (i in englishMonths.indices) {
            val word = englishMonths[i]
            val longMonthName: String = Localizer.translate(word)
            ourLongMonthNames.add(longMonthName)
        }
    }

    private fun initShortMonthNames() {
        ourShortMonthNames = ArrayList()
        // Reads the public getter, which returns the already filled long list because
        // ensureInitialized cleared pending before starting the init steps.
        val items: MutableList<String> = longMonthNames
        for (longMonth in items) {
            var shortText = longMonth
            // Names of three or fewer characters are kept whole, so "May" stays "May" and
            // "September" becomes "Sep".
            if (longMonth.length > 3) {
                shortText = shortText.substring(0, 3)
            }
            ourShortMonthNames.add(shortText)
        }
        if (ourShortMonthNames.size == 0) {
            throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + items.size + ", locale=" + Localizer.locale)
        }
    }

    private fun initLongDayNames() {
        ourLongDayNames = ArrayList()
        for (i in englishLongDays.indices) {
            val word = englishLongDays[i]
            val longDayName: String = Localizer.translate(word)
            ourLongDayNames.add(longDayName)
        }
    }

    private fun initShortDayNames() {
        ourShortDayNames = ArrayList()
        for (dayName in ourLongDayNames) {
            val shortDayName: String = dayName.substring(0, 3)
            ourShortDayNames.add(shortDayName)
        }
    }

    /**
     * Two-letter names come from their own translations. An entry equal to the empty string is
     * replaced by the first two characters of the short day name at the same index, so this must
     * run after initShortDayNames.
     */
    private fun initTwoLetterDayNames() {
        ourTwoLetterDayNames = ArrayList()
        for (i in englishTwoLetterDays.indices) {
            val word = englishTwoLetterDays[i]
            val name: String = Localizer.translate(word)
            ourTwoLetterDayNames.add(name)
        }

        val n = ourShortDayNames.size
        for (i in 0 until n) {
            val name = ourShortDayNames.get(i)
            if (ourTwoLetterDayNames.get(i) == "") {
                val twoLetter = name.substring(0, 2)
                ourTwoLetterDayNames[i] = twoLetter
            }
        }
    }

    /**
     * The day-of-week value minus one indexes the Sunday-first list. A value of 7 on day 14 gives
     * "Sa 14" in English, or "14 Sa" when language is "ja", which puts the number first.
     */
    @JvmStatic
    fun formatDate(date: Long, language: String): String {
        val calendar = CalendarFactory.create()
        calendar.setTime(date)

        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        var dayOfMonthString = dayOfMonth.toString()
        if (language == "ja") {
            return dayOfMonthString + " " + twoLetterDayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        }
        return twoLetterDayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + dayOfMonthString
    }

    @JvmStatic
    val longDayNames: MutableList<String>
        get() {
            ensureInitialized()
            return ourLongDayNames
        }

    @JvmStatic
    val longMonthNames: MutableList<String>
        get() {
            ensureInitialized()
            return ourLongMonthNames
        }

    @JvmStatic
    val shortDayNames: MutableList<String>
        get() {
            ensureInitialized()
            return ourShortDayNames
        }

    @JvmStatic
    val shortMonthNames: MutableList<String>
        get() {
            ensureInitialized()
            return ourShortMonthNames
        }

    @JvmStatic
    val twoLetterDayNames: MutableList<String>
        get() {
            // Debug builds throw if no locale has ever been set, because translate would then
            // return the English keys unchanged.
            if (BuildConfig.debug) {
                if (!Localizer.localeSet) {
                    throw RuntimeException("RsLocale is not set")
                }
            }
            ensureInitialized()
            return ourTwoLetterDayNames
        }

    @JvmStatic
    fun invalidate() {
        pending = true
    }

    private fun ensureInitialized() {
        if (!pending) return
        // Cleared before the init steps so that initShortMonthNames, which reads through a public
        // getter, does not start initialization again. The steps run in dependency order.
        pending = false
        initLongMonthNames()
        initShortMonthNames()
        initLongDayNames()
        initShortDayNames()
        initTwoLetterDayNames()
    }
}
