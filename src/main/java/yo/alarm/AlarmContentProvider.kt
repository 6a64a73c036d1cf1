/*
 * Serves the alarm store through content URIs: a UriMatcher turns each URI into one of four codes,
 * and each operation hands the matching code to AlarmStoreCursors. Inserts are accepted only on
 * the two collection URIs, while updates and deletes are accepted only on single-item URIs. Any
 * URI an operation does not take throws IllegalArgumentException, except in getType, which returns
 * null. A null ContentValues is replaced by an empty one.
 */
package yo.alarm

import alarm.AlarmStoreCursors
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import app.prompt.Log2
import yo.alarm.lib.AlarmStateManager

/**
 * The alarm clock's content provider (authority yo.app.deskclock.provider): alarms under
 * "alarms", their scheduled instances under "instances", each also by id. The work is done by
 * [AlarmStoreCursors] over the alarm store.
 */
class AlarmContentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return when (matcher.match(uri)) {
            ALARMS -> AlarmStoreCursors.getAlarms()
            ALARM_ID -> AlarmStoreCursors.getAlarm(ContentUris.parseId(uri))
            // Only the selection string is passed on; selectionArgs, projection and sortOrder are
            // not used by any query.
            INSTANCES -> AlarmStoreCursors.queryInstances(selection)
            INSTANCE_ID -> AlarmStoreCursors.getAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
    }

    /**
     * Collection URIs report a dir type and single-id URIs an item type.
     */
    override fun getType(uri: Uri): String? {
        return when (matcher.match(uri)) {
            ALARMS -> "vnd.android.cursor.dir/alarms"
            ALARM_ID -> "vnd.android.cursor.item/alarms"
            INSTANCES -> "vnd.android.cursor.dir/instances"
            INSTANCE_ID -> "vnd.android.cursor.item/instances"
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val cv = values ?: ContentValues()
        return when (matcher.match(uri)) {
            // The result is the request URI with the store's new id appended, e.g. .../alarms plus
            // id 7 gives .../alarms/7.
            ALARMS -> ContentUris.withAppendedId(uri, AlarmStoreCursors.insertAlarm(cv))
            INSTANCES -> ContentUris.withAppendedId(uri, AlarmStoreCursors.insertAlarmInstance(cv))
            else -> throw IllegalArgumentException("Cannot insert into uri: $uri")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return when (matcher.match(uri)) {
            ALARM_ID -> {
                // a deleted alarm's coming instance and its exact alarm go with it
                AlarmStateManager.cancelAlarm(requireContext(), ContentUris.parseId(uri))
                // The alarm's instances are cancelled before its row is deleted.
                AlarmStoreCursors.deleteAlarm(ContentUris.parseId(uri))
            }
            INSTANCE_ID -> AlarmStoreCursors.deleteAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Cannot delete uri: $uri")
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val cv = values ?: ContentValues()
        return when (matcher.match(uri)) {
            ALARM_ID -> AlarmStoreCursors.updateAlarm(ContentUris.parseId(uri), cv)
            INSTANCE_ID -> AlarmStoreCursors.updateAlarmInstance(ContentUris.parseId(uri), cv)
            else -> throw IllegalArgumentException("Cannot update uri: $uri")
        }
    }

    companion object {
        const val AUTHORITY = "yo.app.deskclock.provider"
        private const val ALARMS = 1
        private const val ALARM_ID = 2
        private const val INSTANCES = 3
        private const val INSTANCE_ID = 4

        /**
         * "#" matches only a numeric path segment, so alarms/abc gives NO_MATCH and the operations
         * throw.
         */
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "alarms", ALARMS)
            addURI(AUTHORITY, "alarms/#", ALARM_ID)
            addURI(AUTHORITY, "instances", INSTANCES)
            addURI(AUTHORITY, "instances/#", INSTANCE_ID)
        }

        /**
         * These are the alarm column names that AlarmStateManager reads, such as enabled,
         * daysofweek and delete_after_use.
         */
        @JvmField
        val ALARM_COLUMNS = arrayOf("_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use")

        /**
         * These are the instance column names that AlarmStateManager.scheduleAlarm writes for a
         * new instance.
         */
        @JvmField
        val ALARM_INSTANCE_COLUMNS = arrayOf("_id", "year", "month", "day", "hour", "minutes", "label", "vibrate", "ringtone", "alarm_id", "alarm_state")

        /**
         * Messages go to the debug log under the provider's tag.
         */
        @JvmStatic
        fun log(format: String, vararg args: Any?) {
            Log2.debug("AlarmContentProvider", format, *args)
        }
    }
}
