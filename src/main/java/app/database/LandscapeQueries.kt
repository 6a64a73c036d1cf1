package app.database

import app.data.store.ScheduleEntry
import app.data.store.ScheduleStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The landscape table: the stored state of each landscape info. Columns are named, as databases
 * upgraded through migrate() hold them in another order than fresh ones.
 */
internal class LandscapeQueries(
    private val database: LandscapeDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), ScheduleStore {
    val queries: MutableList<Query<*>> = copyOnWriteList()

    override fun getSchedules(): Query<ScheduleEntry> {
        return Query(-627115001, queries, driver, "Landscape.sq", "selectAll",
            "SELECT $COLUMNS FROM landscape") { cursor ->
            ScheduleEntry(
                cursor.getString(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getLong(8)!!,
                cursor.getLong(9)!!,
                cursor.getLong(10)!!,
                cursor.getLong(11)!!,
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getLong(15)!!,
                cursor.getLong(16)!!
            )
        }
    }

    override fun putSchedule(
        id: String, isNew: Long, isNotified: Long, likeStatus: Long, isRedownloadPending: Long,
        timestamp: Long?, orientationInfo1Json: String?, orientationInfo2Json: String?,
        filesExpirationGmt: Long, trialDaysCounter: Long, isTrialDayNotificationPending: Long,
        trialTimestamp: Long, serverInfoJson: String?, viewsJson: String?, customJson: String?,
        isRewardedTrial: Long, openCounter: Long
    ) {
        driver.execute(-627115002, "INSERT OR REPLACE INTO landscape($COLUMNS) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 17) {
            bindString(1, id)
            bindLong(2, isNew)
            bindLong(3, isNotified)
            bindLong(4, likeStatus)
            bindLong(5, isRedownloadPending)
            bindLong(6, timestamp)
            bindString(7, orientationInfo1Json)
            bindString(8, orientationInfo2Json)
            bindLong(9, filesExpirationGmt)
            bindLong(10, trialDaysCounter)
            bindLong(11, isTrialDayNotificationPending)
            bindLong(12, trialTimestamp)
            bindString(13, serverInfoJson)
            bindString(14, viewsJson)
            bindString(15, customJson)
            bindLong(16, isRewardedTrial)
            bindLong(17, openCounter)
        }
        notifyQueries(-627115002, { database.landscapeQueries.queries })
    }

    override fun delete(id: String) {
        driver.execute(-627115003, "DELETE FROM landscape WHERE landscape_id = ?", 1) {
            bindString(1, id)
        }
        notifyQueries(-627115003, { database.landscapeQueries.queries })
    }

    private companion object {
        const val COLUMNS = "landscape_id, is_new, is_notified, like_status, is_reload_pending, timestamp, " +
            "portrait_info, landscape_info, files_expiration_gmt, trial_days_counter, " +
            "is_trial_day_notification_pending, trial_timestamp, server_json, views_json, custom_json, " +
            "is_rewarded_trial, open_counter"
    }
}
