/*
 * Parses text such as "3.1:spring/6.1:summer/9.1:autumn/12.1:winter" into an ordered list of
 * SeasonMapItem start dates. It then answers which season a timestamp falls in and which
 * neighbouring season start is nearest to a date. The list is treated as a cycle that wraps from
 * the last item back to the first. findSeasonIndex puts a small per-date cache in front of
 * findSeasonIndexImpl.
 */
package yo.lib.mp.model.location.climate

import app.core.BoundedCache
import app.core.CrashReporter
import app.core.Logger
import app.time.CalendarFactory
import app.time.DateFormat2
import app.core.TimeUtils
import java.util.Calendar

class SeasonMap {
    /**
     * Created on the first findSeasonIndex call and keyed by the formatted date string, so
     * timestamps on the same date share one entry.
     */
    private var dateToSeasonIndexCache: BoundedCache? = null
    var name: String? = null
    var sequence: MutableList<SeasonMapItem> = ArrayList()
    /**
     * Kept so that copy can rebuild an identical map from the source text.
     */
    val text:String?

    constructor (text: String?) {
        this.text = text
        if (text != null) parse(text)
    }

    /**
     * Returns the index of the item before the first one dated after time, wrapping to the last
     * item when time comes before the first. With starts Mar 1, Jun 1, Sep 1 and Dec 1, Jul 10
     * first comes before Sep 1 at i=2 and gives 1. Jan 15 comes before Mar 1 at i=0 and gives
     * (4+0-1)%4=3. A time after every start also gives 3.
     */
    private fun findSeasonIndexImpl(time: Long): Float {
        val sequence = this.sequence
        if (sequence.isEmpty()) {
            Logger.severe("SeasonMap.findSeasonIndex(), " + "season sequence is empty")
            return Float.NaN
        }
        for (i in sequence.indices) {
            if (TimeUtils.compareDates(time, this.sequence[i].date, false) < 0) {
                return ((sequence.size + i - 1) % sequence.size).toFloat()
            }
        }
        return (sequence.size - 1).toFloat()
    }

    /**
     * Re-parses the text, so the name, the cache and any later changes to sequence are not carried
     * over.
     */
    fun copy(): SeasonMap {
        return SeasonMap(this.text)
    }

    /**
     * Returns a copy of either the item before or the item after seasonIndex, whichever start is
     * nearer to dateTime in days, with ties going to the later one. For three or more items, the
     * item at seasonIndex itself is not a candidate.
     */
    fun findClosestSeasonToDate(seasonIndex: Int, dateTime: Long): SeasonMapItem? {
        val sequence = this.sequence
        if (sequence.isEmpty()) {
            Logger.severe("season sequence is empty")
            return null
        }

        // With one item, seasonIndex must be 0. With two items, the previous item is also the next
        // one, so no comparison is needed.
        if (sequence.size == 1) {
            return SeasonMapItem(sequence[seasonIndex])
        }

        val previousItem = SeasonMapItem(sequence[(seasonIndex - 1 + sequence.size) % sequence.size])
        if (sequence.size == 2) {
            return previousItem
        }

        val nextItem = SeasonMapItem(sequence[(seasonIndex + 1) % sequence.size])
        val calendar = CalendarFactory.create()
        calendar.timeInMillis = previousItem.date
        val previousSeasonMonth = calendar.get(Calendar.MONTH)
        val previousSeasonDay = calendar.get(Calendar.DAY_OF_MONTH)
        calendar.timeInMillis = nextItem.date
        val nextSeasonDay = calendar.get(Calendar.DAY_OF_MONTH)
        val nextSeasonMonth = calendar.get(Calendar.MONTH)
        calendar.timeInMillis = dateTime
        // The day is reset first so that setting the month cannot roll over into another month,
        // then the previous season's exact start day is applied.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, previousSeasonMonth)
        calendar.set(Calendar.DAY_OF_MONTH, previousSeasonDay)
        // This counts days from the previous start forward to dateTime. A negative value means
        // that start falls later in the year, so it is moved to the year before.
        var prevDelta = TimeUtils.deltaDays(dateTime, calendar.timeInMillis)
        if (prevDelta < 0L) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1)
            prevDelta = TimeUtils.deltaDays(dateTime, calendar.timeInMillis)
        }
        if (prevDelta < 0L || prevDelta > 366L) {
            CrashReporter.recordException(IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta))
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, nextSeasonMonth)
        calendar.set(Calendar.DAY_OF_MONTH, nextSeasonDay)
        // The calendar may still hold the year moved back above, and a negative count moves the
        // next start one year ahead. For dateTime Apr 20, previous start Mar 1 and next start Jun
        // 1, prevDelta is 50 and nextDelta is 42, so the next item is returned.
        var nextDelta = TimeUtils.deltaDays(calendar.timeInMillis, dateTime)
        if (nextDelta < 0L) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1)
            nextDelta = TimeUtils.deltaDays(calendar.timeInMillis, dateTime)
        }
        if (nextDelta < 0L || nextDelta > 366L) {
            Logger.severe("unexpected nextDelta value, nextDelta=" + nextDelta)
        }
        return if (prevDelta >= nextDelta) {
            nextItem
        } else {
            previousItem
        }
    }

    /**
     * An empty sequence gives NaN. That NaN is stored in the cache but never used from it, so it
     * is recomputed each call, and toInt() turns it into 0.
     */
    fun findSeasonIndex(time: Long): Int {
        var seasonIndex: Float
        var cache = this.dateToSeasonIndexCache
        if (cache == null) {
            cache = BoundedCache(2)
            this.dateToSeasonIndexCache = cache
        }
        val date = checkNotNull(TimeUtils.formatDate(time))
        seasonIndex = Float.NaN
        val cached: Any? = cache!!.get(date)
        if (cached is Float) seasonIndex = cached
        if (seasonIndex.isNaN()) {
            seasonIndex = this.findSeasonIndexImpl(time)
            if (cache.size() > 2) {
                cache.removeOldest()
            }
            cache.put(date, seasonIndex)
        }
        return seasonIndex.toInt()
    }

    /**
     * Each token is "month.day:seasonId", or a bare seasonId stored with date 0 when the text
     * holds a single token without a colon. Tokens with no colon or dot, a non-numeric month or
     * day, or an unknown season id are logged and skipped. Dated items are inserted at cursor.
     */
    fun parse(text: String) {
        sequence.clear()
        var cursor = 0
        val tok = Regex("/").split(text, 0)
        var date = 0L
        for (i in tok.indices) {
            var seasonText = tok.get(i)
            var index = seasonText.indexOf(":")
            if (index == -1) {
              if (tok.size == 1) {
                index = 0
              } else {
                Logger.severe("format error, column is missing, titem  " + seasonText)
                continue
              }
            }

            var dateText: String? = null
            if (index != 0) {
              dateText = seasonText.substring(0, index)
            }

            if (index != 0) {
              seasonText = seasonText.substring(index + 1)
            }

            if (!isValidSeasonId(seasonText)) {
                Logger.severe("seasonId is invalid, value: " + seasonText)
            } else {
                if (dateText != null) {
                    index = dateText.indexOf(".")
                    if (index == -1) {
                        Logger.severe("format error, dot is missing, tdate  " + dateText)
                        continue
                    }
                    val month: Int
                    val day: Int
                    try {
                       month = Integer.parseInt(dateText.substring(0, index))
                       day = Integer.parseInt(dateText.substring(index + 1))
                    } catch (e: NumberFormatException) {
                        Logger.severe("date format error, tdate  " + dateText)
                        continue
                    }
                    // Day offset within 2013, turned into a timestamp of that year
                    val time = DateFormat2.getDaysBeforeMonth(month, 2013) + (day - 1)
                    // Whole days are converted to milliseconds and added to fixed offsets, so each
                    // dated item becomes a timestamp within the same year.
                    val newItem = SeasonMapItem(time * 86400000.toLong() + 1356998400891L + 7200000L, seasonText)
                    // A date that does not come after the previous one is inserted before that item
                    if (date != 0L && TimeUtils.deltaDays(date, newItem.date) >= 0L) {
                        // This moves the new item back by only one position.
                        // "6.1:summer/3.1:spring" yields spring then summer, and the next token is
                        // compared with spring's date.
                        --cursor
                    }
                    sequence.add(cursor, newItem)
                    cursor++
                    date = newItem.date
                } else {
                    val newItem = SeasonMapItem(0L, seasonText)
                    sequence.add(newItem)
                }
            }
        }
    }

    /**
     * Writes the optional name, then the items joined by "/" in the month.day:seasonId form that
     * parse reads. Once a name has been written, the first item also gets a leading "/".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (this.name != null) {
            sb.append(this.name)
            sb.append(", ")
        }

        for (next in sequence) {
            if (sb.length > 0) {
                sb.append("/")
            }
            sb.append(next.toString())
        }
        val result = sb.toString()
        return result
    }

    companion object {
        @JvmField
        val SEASON_NAMES = HashMap<String, String>()
        @JvmField
        val SEASONS = ArrayList<String>()
        const val SEASON_AUTUMN = "autumn"
        const val SEASON_NAKED = "naked"
        const val SEASON_SPRING = "spring"
        const val SEASON_SUMMER = "summer"
        const val SEASON_WINTER = "winter"

        /**
         * SEASONS keeps the order winter, spring, summer, autumn, naked, and SEASON_NAMES holds
         * display names for the same ids.
         */
        init {
            Companion.SEASONS.add(SEASON_WINTER)
            Companion.SEASONS.add(SEASON_SPRING)
            Companion.SEASONS.add(SEASON_SUMMER)
            Companion.SEASONS.add(SEASON_AUTUMN)
            Companion.SEASONS.add(SEASON_NAKED)
            Companion.SEASON_NAMES[Companion.SEASON_WINTER] = "Winter"
            Companion.SEASON_NAMES[Companion.SEASON_SPRING] = "Spring"
            Companion.SEASON_NAMES[Companion.SEASON_SUMMER] = "Summer"
            Companion.SEASON_NAMES[Companion.SEASON_AUTUMN] = "Autumn"
            Companion.SEASON_NAMES[Companion.SEASON_NAKED] = "Naked"
        }

        /**
         * This is an exact, case-sensitive match against SEASONS, so "Winter" is rejected.
         */
        fun isValidSeasonId(seasonId: String): Boolean {
            return Companion.SEASONS.contains(seasonId)
        }
    }
}
