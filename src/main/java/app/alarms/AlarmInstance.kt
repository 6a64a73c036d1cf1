/*
 * Reads alarm instances from the alarm provider's instances table into plain mutable objects.
 * getInstance appends an id to CONTENT_URI to fetch one row, and query runs a selection over the
 * whole table. Both hand each row to read, which copies the eight named columns into a new
 * AlarmInstance. Both close their cursor through use, and a null cursor gives null or an empty
 * list instead of an exception.
 */
package app.alarms

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import yo.alarm.AlarmContentProvider

/**
 * A scheduled alarm instance as the alarm provider ([AlarmContentProvider], "instances") holds it.
 */
class AlarmInstance {
    @JvmField
    var id = -1L
    @JvmField
    var hour = 0
    @JvmField
    var minutes = 0
    @JvmField
    var label: String? = null
    @JvmField
    var alarmId = -1L
    @JvmField
    var alarmState = -1000
    /** The tone it rings with; [SILENT_URI] rings none. */
    @JvmField
    var ringtone: Uri = SILENT_URI
    @JvmField
    var vibrate = false

    override fun toString(): String = "AlarmInstance(id=$id, $hour:$minutes, label=$label, alarmState=$alarmState)"

    companion object {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://" + AlarmContentProvider.AUTHORITY + "/instances")

        /** The ringtone of an alarm that rings silently. */
        @JvmField
        val SILENT_URI: Uri = Uri.EMPTY

        /**
         * The instance of the given id, or null when the provider has none.
         */
        @JvmStatic
        fun getInstance(contentResolver: ContentResolver, id: Long): AlarmInstance? {
            // When the provider returns no cursor the result is null. Otherwise only the first row
            // is read.
            val cursor = contentResolver.query(ContentUris.withAppendedId(CONTENT_URI, id), null, null, null, null) ?: return null
            cursor.use {
                return if (it.moveToFirst()) read(it) else null
            }
        }

        /**
         * The instances that match the selection.
         */
        @JvmStatic
        fun query(contentResolver: ContentResolver, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): List<AlarmInstance> {
            val result = mutableListOf<AlarmInstance>()
            val cursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, sortOrder) ?: return result
            cursor.use {
                // The cursor starts before the first row, so moveToNext visits each row once, and
                // an empty cursor leaves the list empty.
                while (it.moveToNext()) {
                    result.add(read(it))
                }
            }
            return result
        }

        private fun read(cursor: Cursor): AlarmInstance {
            val instance = AlarmInstance()
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a
            // table lacking any of these columns fails the whole read.
            instance.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
            instance.hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"))
            instance.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"))
            instance.label = cursor.getString(cursor.getColumnIndexOrThrow("label"))
            instance.alarmId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm_id"))
            instance.alarmState = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_state"))
            // A null ringtone column becomes an empty string before parsing, so Uri.parse never
            // receives null.
            instance.ringtone = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("ringtone")).orEmpty())
            // Any nonzero value counts as vibrating: 1 or 2 give true, and only 0 gives false.
            instance.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate")) != 0
            return instance
        }
    }
}
