/*
 * Exposes the alarm store the way a content provider does. Reads turn stored alarms and instances
 * into MatrixCursor rows, with columns placed by AlarmContentProvider's column arrays. Writes copy
 * ContentValues fields into store objects. Deletes, inserts and updates run on the background
 * thread through runBlocking, and their results come back synchronously. Reads touch the store on
 * the calling thread. getAlarm, getAlarmInstance and getAlarms rethrow failures in debug builds
 * and only report them otherwise. Booleans travel as 0/1 integers in both directions.
 */
package alarm

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ConditionVariable
import android.text.TextUtils

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.TimeUtils

import app.wallpaper.AlarmStore

import yo.alarm.AlarmContentProvider

/**
 * Implementation of [AlarmContentProvider] methods.
 *
 * Alarms and alarm instances are presented as cursors to queries; the functions here
 * read from and write to the alarm store directly.
 */
object AlarmStoreCursors {
    // Runs the block on the background thread and waits until it has finished.
    private fun runBlocking(block: () -> Unit) {
        // Blocks the calling thread until the block finishes; on the background thread itself the
        // block runs at once, as a posted block could never run there while it waits.
        val variable = ConditionVariable()
        // ConditionRunnable opens the variable only after the block has run, and that releases the
        // block() call below.
        TimeUtils.getBackgroundThread().runNowOrLater(ConditionRunnable(block, variable))
        variable.block()
    }

    /**
     * Any nonzero value counts as true, so 2 or -1 read as true. toInt only ever writes back 0 or
     * 1.
     */
    private fun toBoolean(i: Int): Boolean {
        return i != 0
    }

    private fun toInt(b: Boolean): Int {
        return if (b) 1 else 0
    }

    /**
     * Reports the store's boolean as a row count: 1 if the alarm was deleted, 0 otherwise.
     */
    @JvmStatic
    fun deleteAlarm(id: Long): Int {
        // Assigned inside the block on the background thread and read only after runBlocking has
        // returned.
        var result = false
        runBlocking {
            result =
                AlarmStore.deleteAlarm(id)
        }
        return toInt(result)
    }

    @JvmStatic
    fun deleteAlarmInstance(id: Long): Int {
        var result = false
        runBlocking {
            result = AlarmStore.deleteAlarmInstance(id)
        }
        return toInt(result)
    }

    /**
     * Each value goes to its column's position in ALARM_COLUMNS, so row order follows that array,
     * not these assignments. A name absent from the array gives index -1, and the write then
     * throws.
     */
    private fun fillAlarmRow(os: Array<Any?>, alarm: AlarmStore.Alarm) {
        os[alarmColumnIndex("_id")] = alarm.id
        os[alarmColumnIndex("hour")] = alarm.hour
        os[alarmColumnIndex("minutes")] = alarm.minutes
        os[alarmColumnIndex("daysofweek")] = alarm.daysOfWeek
        os[alarmColumnIndex("enabled")] = toInt(alarm.enabled)
        os[alarmColumnIndex("vibrate")] = toInt(alarm.vibrate)
        os[alarmColumnIndex("delete_after_use")] = toInt(alarm.deleteAfterUse)
        os[alarmColumnIndex("label")] = alarm.label
        os[alarmColumnIndex("ringtone")] = alarm.ringtone
    }

    /**
     * _id is copied only when present, but every other key is read unconditionally. getAsInteger
     * returns null for a missing key, so a missing enabled, vibrate or delete_after_use key throws
     * at toBoolean.
     */
    private fun readAlarmValues(alarm: AlarmStore.Alarm, cv: ContentValues) {
        if (cv.containsKey("_id"))
            alarm.id = cv.getAsLong("_id")
        alarm.hour = cv.getAsInteger("hour")
        alarm.minutes = cv.getAsInteger("minutes")
        alarm.daysOfWeek = cv.getAsInteger("daysofweek")
        alarm.enabled = toBoolean(cv.getAsInteger("enabled"))
        alarm.vibrate = toBoolean(cv.getAsInteger("vibrate"))
        alarm.deleteAfterUse = toBoolean(cv.getAsInteger("delete_after_use"))
        alarm.label = cv.getAsString("label")
        alarm.ringtone = cv.getAsString("ringtone")
    }

    /**
     * Uses the same column-position scheme as fillAlarmRow, against ALARM_INSTANCE_COLUMNS. Only
     * vibrate is converted to 0/1.
     */
    private fun fillInstanceRow(os: Array<Any?>, instance: AlarmStore.AlarmInstance) {
        os[alarmInstanceColumnIndex("_id")] = instance.id
        os[alarmInstanceColumnIndex("year")] = instance.year
        os[alarmInstanceColumnIndex("month")] = instance.month
        os[alarmInstanceColumnIndex("day")] = instance.day
        os[alarmInstanceColumnIndex("hour")] = instance.hour
        os[alarmInstanceColumnIndex("minutes")] = instance.minutes
        os[alarmInstanceColumnIndex("label")] = instance.label
        os[alarmInstanceColumnIndex("vibrate")] = toInt(instance.vibrate)
        os[alarmInstanceColumnIndex("ringtone")] = instance.ringtone
        os[alarmInstanceColumnIndex("alarm_state")] = instance.alarmState
        os[alarmInstanceColumnIndex("alarm_id")] = instance.alarmId
    }

    /**
     * As in readAlarmValues, _id is optional, while a missing vibrate key throws at toBoolean.
     */
    private fun readInstanceValues(instance: AlarmStore.AlarmInstance, cv: ContentValues) {
        if (cv.containsKey("_id"))
            instance.id = cv.getAsLong("_id")
        instance.year = cv.getAsInteger("year")
        instance.month = cv.getAsInteger("month")
        instance.day = cv.getAsInteger("day")
        instance.hour = cv.getAsInteger("hour")
        instance.minutes = cv.getAsInteger("minutes")
        instance.vibrate = toBoolean(cv.getAsInteger("vibrate"))
        instance.label = cv.getAsString("label")
        instance.ringtone = cv.getAsString("ringtone")
        instance.alarmState = cv.getAsInteger("alarm_state")
        instance.alarmId = cv.getAsLong("alarm_id")
    }

    @JvmStatic
    fun getAlarm(id: Long): Cursor {
        AlarmContentProvider.log("getAlarm: alarmId=%d", id)
        val alarm = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)
        try {
            // In release builds the failure is only reported, and the caller gets the cursor with
            // no row.
            addAlarmRow(alarm, id)
        } catch (e: Exception) {
            if (BuildConfig.isDebug) {
                throw RuntimeException(e)
            } else {
                CrashReporter.recordException(e)
            }
        }
        return alarm
    }

    private fun addAlarmRow(cursor: MatrixCursor, id: Long) {
        // The store is keyed by the id's decimal string, so 42L looks up "42". An unknown id
        // leaves the cursor empty.
        val alarm = AlarmStore.alarms.all[id.toString()] ?: return

        val os = arrayOfNulls<Any>(AlarmContentProvider.ALARM_COLUMNS.size)
        fillAlarmRow(os, alarm)
        cursor.addRow(os)
    }

    private fun alarmColumnIndex(name: String): Int {
        return AlarmContentProvider.ALARM_COLUMNS.indexOf(name)
    }

    private fun alarmInstanceColumnIndex(name: String): Int {
        return AlarmContentProvider.ALARM_INSTANCE_COLUMNS.indexOf(name)
    }

    @JvmStatic
    fun getAlarmInstance(id: Long): Cursor {
        AlarmContentProvider.log("getAlarmInstance: instanceId=%d", id)
        val instance = MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS)
        try {
            getAlarmInstances(instance, id)
        } catch (e: Exception) {
            if (BuildConfig.isDebug) {
                throw RuntimeException(e)
            } else {
                CrashReporter.recordException(e)
            }
        }
        return instance
    }

    /**
     * Adds at most one row, for the instance stored under the id's string key.
     */
    fun getAlarmInstances(cursor: MatrixCursor, id: Long) {
        val instance = AlarmStore.instances.all[id.toString()] ?: return

        val os = arrayOfNulls<Any>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size)
        fillInstanceRow(os, instance)
        cursor.addRow(os)
    }

    /**
     * Any _id in cv is replaced by NEW_ALARM_ID before adding. The value returned is alarm.id as
     * addAlarm leaves it.
     */
    @JvmStatic
    fun insertAlarm(cv: ContentValues): Long {
        var result: Long = -1
        runBlocking {
            val alarm = AlarmStore.Alarm()
            readAlarmValues(alarm, cv)
            alarm.id = AlarmStore.NEW_ALARM_ID
            AlarmStore.addAlarm(alarm)
            result = alarm.id
        }
        // Throws IllegalStateException unless the id is positive, including when the block never
        // assigned result and it is still -1.
        check(result > 0)
        return result
    }

    /**
     * Follows the same steps as insertAlarm, with NEW_INSTANCE_ID and the same positive-id check.
     */
    @JvmStatic
    fun insertAlarmInstance(cv: ContentValues): Long {
        var result: Long = -1
        runBlocking {
            val alarm = AlarmStore.AlarmInstance()
            readInstanceValues(alarm, cv)
            alarm.id = AlarmStore.NEW_INSTANCE_ID
            AlarmStore.addAlarmInstance(alarm)
            result = alarm.id
        }
        check(result > 0)
        return result
    }

    /**
     * Runs on the calling thread and, unlike the single-item reads, lets exceptions from filter
     * parsing reach the caller. A null filter returns every instance.
     */
    @JvmStatic
    fun queryInstances(filter: String?): Cursor {
        val result = MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS)
        addLimitedInstances(result, filter)
        return result
    }

    /**
     * Rows follow the map's key iteration order. queryInstances ignores the returned cursor, which
     * is the same object it passed in.
     */
    private fun addLimitedInstances(result: MatrixCursor, filter: String?): Cursor {
        val all = AlarmStore.instances.all
        if (all.isEmpty()) return result
        for (id in all.keys) {
            val instance = all[id] ?: continue
            if (filter != null && !matchesFilter(instance, filter)) continue

            val os = arrayOfNulls<Any>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size)
            fillInstanceRow(os, instance)
            result.addRow(os)
        }
        return result
    }

    /**
     * Understands only 2 fields:
     * - alarm_id=<alarm id>
     * - alarm_state<<alarm state>
     */
    private fun matchesFilter(instance: AlarmStore.AlarmInstance, filter: String): Boolean {
        // An empty filter matches every instance.
        if (TextUtils.isEmpty(filter)) return true
        // The index found here picks a piece of splitParams(filter, "="), so both calls must see
        // the same separator. -1 skips this test.
        var i = AlarmSelection.indexOfParam(filter, "alarm_id", "=")
        if (i != -1) {
            // The conversion sits outside the try, so a non-numeric value throws
            // NumberFormatException to the caller even in release builds.
            val id = AlarmSelection.splitParams(filter, "=")[i].toLong()
            try {
                // -1 marks an instance without an alarm id. In release builds it is reported, and
                // the instance falls through to the state test.
                if (instance.alarmId == -1L)
                    throw RuntimeException("Alarm id missing or invalid")
                if (instance.alarmId == id) return true
            } catch (e: Exception) {
                if (BuildConfig.isDebug) {
                    throw RuntimeException(e)
                } else {
                    CrashReporter.recordException(e)
                }
            }
        }
        // The two tests are alternatives. With alarm_id 5 and alarm_state 3, an instance with
        // alarmId 7 and state 1 still matches through the state test.
        i = AlarmSelection.indexOfParam(filter, "alarm_state", "<")
        if (i != -1) {
            val state = AlarmSelection.splitParams(filter, "<")[i].toInt()
            try {
                // -1000 marks a missing state and is handled like a missing alarm id.
                if (instance.alarmState == -1000)
                    throw RuntimeException("Alarm state missing or invalid")
                if (instance.alarmState < state) return true
            } catch (e: Exception) {
                if (BuildConfig.isDebug) {
                    throw RuntimeException(e)
                } else {
                    CrashReporter.recordException(e)
                }
            }
        }
        // Also reached when a non-empty filter names neither field, so such a filter matches
        // nothing.
        return false
    }

    @JvmStatic
    fun updateAlarm(id: Long, cv: ContentValues): Int {
        // Returns 0 for an unknown id. Otherwise the update always reports exactly one row
        // changed.
        // Reads the values into a scratch alarm first, so a missing key throws before the stored
        // alarm is changed.
        readAlarmValues(AlarmStore.Alarm(), cv)
        var found = false
        runBlocking {
            // The stored object is changed in place. Its id is reset to the given id because
            // readAlarmValues may have copied a different _id from cv.
            val alarm = AlarmStore.alarms.all[id.toString()] ?: return@runBlocking
            readAlarmValues(alarm, cv)
            alarm.id = id
            AlarmStore.updateAlarm(alarm)
            found = true
        }
        return toInt(found)
    }

    /**
     * Uses the same scheme as updateAlarm: a scratch read first, so a missing vibrate key throws
     * before the stored instance changes. Returns 1 if the instance was found, 0 for an unknown
     * id.
     */
    @JvmStatic
    fun updateAlarmInstance(id: Long, cv: ContentValues): Int {
        readInstanceValues(AlarmStore.AlarmInstance(), cv)
        var found = false
        runBlocking {
            val instance = AlarmStore.instances.all[id.toString()] ?: return@runBlocking
            readInstanceValues(instance, cv)
            instance.id = id
            AlarmStore.updateAlarmInstance(instance)
            found = true
        }
        return toInt(found)
    }

    /**
     * Returns one row per stored alarm. In release builds a failure midway returns the rows added
     * so far.
     */
    @JvmStatic
    fun getAlarms(): Cursor {
        val result = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)
        try {
            addAllAlarms(result)
        } catch (e: Exception) {
            if (BuildConfig.isDebug) {
                throw RuntimeException(e)
            } else {
                CrashReporter.recordException(e)
            }
        }
        return result
    }


    private fun addAllAlarms(result: MatrixCursor) {
        val all = AlarmStore.alarms.all
        // Logged before the empty check, so an empty store is logged with count 0.
        AlarmContentProvider.log("getAlarms: record count=%d", all.size)
        if (all.isEmpty()) return

        for (id in all.keys) {
            // Keys that map to null are skipped, not added as empty rows.
            val alarm = all[id] ?: continue

            val os = arrayOfNulls<Any>(AlarmContentProvider.ALARM_COLUMNS.size)
            fillAlarmRow(os, alarm)
            result.addRow(os)
        }
    }
}
