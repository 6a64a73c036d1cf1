/*
 * Keeps the alarm clock's alarms and their scheduled instances in two in-memory tables, filled
 * from one JSON string stored in preferences. The alarms and instances getters and both add
 * methods call load first, and load parses the stored text only once. Every add and update, and
 * each delete that removes something, then rewrites both tables and the id counter as one JSON
 * string. Both add methods draw ids from the one nextId counter, so an id given to an alarm here
 * is not given to an instance as well.
 */
package app.wallpaper

import android.content.Context
import android.content.SharedPreferences
import app.core.AppHolder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The alarm clock's alarms and their scheduled instances. Both tables are keyed by the decimal
 * string of the id, and every change is written to the preferences file "alarms" under
 * "alarm_store".
 */
object AlarmStore {
    /** Marks an alarm that addAlarm has yet to give an id. */
    const val NEW_ALARM_ID = -1L

    /** Marks an instance that addAlarmInstance has yet to give an id. */
    const val NEW_INSTANCE_ID = -1L

    /**
     * enabled comes from AlarmRegistry.AlarmEntry and is saved and loaded with the fields below,
     * so AlarmRegistry hands out these same objects.
     */
    class Alarm : AlarmRegistry.AlarmEntry() {
        var id = NEW_ALARM_ID
        var hour = 0
        var minutes = 0
        var daysOfWeek = 0
        var vibrate = false
        var deleteAfterUse = false
        var label: String? = null
        var ringtone: String? = null
    }

    class AlarmInstance {
        var id = NEW_INSTANCE_ID
        var year = 0
        var month = 0
        var day = 0
        var hour = 0
        var minutes = 0
        var label: String? = null
        var vibrate = false
        var ringtone: String? = null
        /** -1000 while unset. */
        var alarmState = -1000
        /** -1 while unset. */
        var alarmId = -1L
    }

    class Table<T> {
        /**
         * Insertion order is kept, so save writes entries in the order they were added and load
         * puts them back in that order.
         */
        val all = LinkedHashMap<String, T>()
    }

    private val alarmTable = Table<Alarm>()
    private val instanceTable = Table<AlarmInstance>()

    /** Read from the preferences on first use. */
    val alarms: Table<Alarm>
        get() {
            load()
            return alarmTable
        }

    val instances: Table<AlarmInstance>
        get() {
            load()
            return instanceTable
        }
    /**
     * Saved with the tables, so an id that was given out and later deleted is not handed out again
     * after a restart.
     */
    private var nextId = 1L
    private var isLoaded = false

    private val preferences: SharedPreferences
        get() = AppHolder.context.getSharedPreferences("alarms", Context.MODE_PRIVATE)

    fun addAlarm(alarm: Alarm) {
        // Loading first reads nextId from storage, so the new id does not clash with a stored one:
        // a stored nextId of 5 gives this alarm 5 and leaves 6.
        load()
        alarm.id = nextId++
        alarms.all[alarm.id.toString()] = alarm
        save()
    }

    fun addAlarmInstance(instance: AlarmInstance) {
        load()
        instance.id = nextId++
        instances.all[instance.id.toString()] = instance
        save()
    }

    fun updateAlarm(alarm: Alarm) {
        // Goes through the alarms getter, which loads first; an id that is not in the table yet
        // adds a new entry rather than failing.
        alarms.all[alarm.id.toString()] = alarm
        save()
    }

    fun updateAlarmInstance(instance: AlarmInstance) {
        instances.all[instance.id.toString()] = instance
        save()
    }

    fun deleteAlarm(id: Long): Boolean {
        // Returns false and writes nothing when no entry has that id.
        val removed = alarms.all.remove(id.toString()) != null
        if (removed) save()
        return removed
    }

    fun deleteAlarmInstance(id: Long): Boolean {
        val removed = instances.all.remove(id.toString()) != null
        if (removed) save()
        return removed
    }

    private fun load() {
        if (isLoaded) return
        // The flag is set before parsing, so later calls return at once even when nothing is
        // stored; then both tables stay empty and nextId stays 1.
        isLoaded = true
        val text = preferences.getString("alarm_store", null) ?: return
        val json = JSONObject(text)
        nextId = json.optLong("nextId", 1L)
        val alarmArray = json.optJSONArray("alarms") ?: JSONArray()
        for (i in 0 until alarmArray.length()) {
            val o = alarmArray.getJSONObject(i)
            val alarm = Alarm()
            // getLong, getInt and getBoolean throw JSONException on a missing key; only label and
            // ringtone are optional, checked with has.
            alarm.id = o.getLong("id")
            alarm.hour = o.getInt("hour")
            alarm.minutes = o.getInt("minutes")
            alarm.daysOfWeek = o.getInt("daysOfWeek")
            alarm.enabled = o.getBoolean("enabled")
            alarm.vibrate = o.getBoolean("vibrate")
            alarm.deleteAfterUse = o.getBoolean("deleteAfterUse")
            alarm.label = if (o.has("label")) o.getString("label") else null
            alarm.ringtone = if (o.has("ringtone")) o.getString("ringtone") else null
            alarmTable.all[alarm.id.toString()] = alarm
        }
        val instanceArray = json.optJSONArray("instances") ?: JSONArray()
        for (i in 0 until instanceArray.length()) {
            val o = instanceArray.getJSONObject(i)
            val instance = AlarmInstance()
            instance.id = o.getLong("id")
            instance.year = o.getInt("year")
            instance.month = o.getInt("month")
            instance.day = o.getInt("day")
            instance.hour = o.getInt("hour")
            instance.minutes = o.getInt("minutes")
            instance.label = if (o.has("label")) o.getString("label") else null
            instance.vibrate = o.getBoolean("vibrate")
            instance.ringtone = if (o.has("ringtone")) o.getString("ringtone") else null
            instance.alarmState = o.getInt("alarmState")
            instance.alarmId = o.getLong("alarmId")
            instanceTable.all[instance.id.toString()] = instance
        }
    }

    private fun save() {
        val alarmArray = JSONArray()
        for (alarm in alarmTable.all.values) {
            // org.json's put with a null value leaves the key out, so a null label or ringtone is
            // absent from the text and load reads it back as null through has.
            alarmArray.put(JSONObject()
                .put("id", alarm.id).put("hour", alarm.hour).put("minutes", alarm.minutes)
                .put("daysOfWeek", alarm.daysOfWeek).put("enabled", alarm.enabled).put("vibrate", alarm.vibrate)
                .put("deleteAfterUse", alarm.deleteAfterUse).put("label", alarm.label).put("ringtone", alarm.ringtone))
        }
        val instanceArray = JSONArray()
        for (instance in instanceTable.all.values) {
            instanceArray.put(JSONObject()
                .put("id", instance.id).put("year", instance.year).put("month", instance.month).put("day", instance.day)
                .put("hour", instance.hour).put("minutes", instance.minutes).put("label", instance.label)
                .put("vibrate", instance.vibrate).put("ringtone", instance.ringtone)
                .put("alarmState", instance.alarmState).put("alarmId", instance.alarmId))
        }
        val json = JSONObject().put("nextId", nextId).put("alarms", alarmArray).put("instances", instanceArray)
        // apply updates the preferences in memory at once and writes the file in the background.
        preferences.edit().putString("alarm_store", json.toString()).apply()
    }
}
