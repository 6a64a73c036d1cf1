/*
 * Pairs a season id with its start timestamp and prints itself in the month.day:seasonId form that
 * SeasonMap parses.
 */
package yo.lib.mp.model.location.climate

import app.time.DateFormat2
import app.core.TimeUtils

class SeasonMapItem {
    var date: Long
    var seasonId: String

    /**
     * SeasonMap returns such copies, so callers can change them without touching its sequence.
     */
    constructor(item: SeasonMapItem) {
        this.date = item.date
        this.seasonId = item.seasonId
    }

    /**
     * A date of 0 marks an undated item, which toString prints as the bare season id.
     */
    constructor(date: Long, seasonId: String) {
        this.date = date
        this.seasonId = seasonId
    }

    private fun formatDate(time: Long): String {
        return DateFormat2.formatDatePart(TimeUtils.getMonth(time) + 1) + "." + DateFormat2.formatDatePart(TimeUtils.getDayOfMonth(time))
    }

    override fun toString(): String {
        return ((if (this.date != 0L) formatDate(this.date) + ":" else "") + this.seasonId)
    }
}
