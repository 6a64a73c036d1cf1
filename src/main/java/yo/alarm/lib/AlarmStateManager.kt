package yo.alarm.lib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import app.alarms.AlarmInstance
import app.compat.AlarmCompat
import app.compat.getBroadcastPendingIntent
import wakelock.AlarmActivityRegistry
import yo.alarm.AlarmContentProvider
import java.util.Calendar

/**
 * Moves the alarm clock's alarms between their states; the listener hears of each change
 * (category, action, label) for the analytics. An enabled alarm gets an instance at its next time
 * and an exact alarm that fires it (state 5): [AlarmService] rings it and the activity
 * [AlarmActivityRegistry] names is started with the alarm intent. A snoozed instance fires again
 * [SNOOZE_MINUTES] later; a dismissed one of a repeating alarm schedules the next, of a one-time
 * alarm turns it off.
 */
object AlarmStateManager {
    private const val CHANGE_STATE_ACTION = "change_state"
    private const val ALARM_STATE_EXTRA = "intent.extra.alarm.state"

    private const val FIRED_STATE = 5
    private const val SNOOZE_MINUTES = 10
    private val ALARMS_URI: Uri = Uri.parse("content://" + AlarmContentProvider.AUTHORITY + "/alarms")

    @JvmField
    var debug = false

    @JvmField
    var listener: StateListener? = null

    fun interface StateListener {
        fun onStateChange(category: String, action: String, label: String)
    }

    /**
     * The broadcast that moves [instance] to [state] (4 snoozed, 7 dismissed); [tag] names who
     * asks (e.g. "SNOOZE_MAIN_DIALOG").
     */
    @JvmStatic
    fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance?, state: Int): Intent {
        val intent = Intent(context, StateChangeReceiver::class.java)
        intent.action = CHANGE_STATE_ACTION
        intent.data = ContentUris.withAppendedId(AlarmInstance.CONTENT_URI, checkNotNull(instance).id)
        intent.addCategory(tag)
        intent.putExtra(ALARM_STATE_EXTRA, state)
        return intent
    }

    /**
     * Gives the enabled alarm [alarmId] an instance at its next time (days of the week: bit 0
     * Monday .. bit 6 Sunday; none rings once) and sets the exact alarm that fires it.
     */
    @JvmStatic
    fun scheduleAlarm(context: Context, alarmId: Long) {
        val alarm = readAlarm(context, ContentUris.withAppendedId(ALARMS_URI, alarmId)) ?: return
        if (alarm.getAsInteger("enabled") == 0) return
        val time = Calendar.getInstance()
        val now = time.timeInMillis
        time.set(Calendar.HOUR_OF_DAY, alarm.getAsInteger("hour"))
        time.set(Calendar.MINUTE, alarm.getAsInteger("minutes"))
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        val days = alarm.getAsInteger("daysofweek") and 0x7f
        while (time.timeInMillis <= now || (days != 0 && days and (1 shl (time.get(Calendar.DAY_OF_WEEK) + 5) % 7) == 0)) {
            time.add(Calendar.DAY_OF_YEAR, 1)
        }
        val values = ContentValues()
        values.put("year", time.get(Calendar.YEAR))
        values.put("month", time.get(Calendar.MONTH))
        values.put("day", time.get(Calendar.DAY_OF_MONTH))
        values.put("hour", time.get(Calendar.HOUR_OF_DAY))
        values.put("minutes", time.get(Calendar.MINUTE))
        values.put("vibrate", alarm.getAsInteger("vibrate"))
        values.put("label", alarm.getAsString("label"))
        values.put("ringtone", alarm.getAsString("ringtone"))
        values.put("alarm_state", 0)
        values.put("alarm_id", alarmId)
        val uri = context.contentResolver.insert(AlarmInstance.CONTENT_URI, values) ?: return
        setFireAlarm(context, uri, time.timeInMillis)
    }

    /**
     * Cancels the coming (not yet fired) instances of alarm [alarmId] and their exact alarms.
     */
    @JvmStatic
    fun cancelAlarm(context: Context, alarmId: Long) {
        for (instance in AlarmInstance.query(context.contentResolver, null, null, null)) {
            if (instance.alarmId != alarmId || instance.alarmState >= FIRED_STATE) continue
            val uri = ContentUris.withAppendedId(AlarmInstance.CONTENT_URI, instance.id)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(fireIntent(context, uri))
            context.contentResolver.delete(uri, null, null)
        }
    }

    /**
     * The alarm row at [uri], or null when the provider has none.
     */
    private fun readAlarm(context: Context, uri: Uri): ContentValues? {
        context.contentResolver.query(uri, null, null, null, null)?.use {
            if (!it.moveToFirst()) return null
            val alarm = ContentValues()
            DatabaseUtils.cursorRowToContentValues(it, alarm)
            return alarm
        }
        return null
    }

    private fun setFireAlarm(context: Context, uri: Uri, timeMs: Long) {
        // without the user's leave (ExactAlarmPromo asks for it) no exact alarm may be set
        if (!AlarmCompat.canScheduleExactAlarms(context)) return
        AlarmCompat.setExactAlarm(context, timeMs, fireIntent(context, uri))
    }

    private fun fireIntent(context: Context, uri: Uri): PendingIntent {
        val intent = Intent(context, StateChangeReceiver::class.java)
        intent.action = CHANGE_STATE_ACTION
        intent.data = uri
        intent.putExtra(ALARM_STATE_EXTRA, FIRED_STATE)
        return getBroadcastPendingIntent(context, ContentUris.parseId(uri).toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Writes the state a state-change broadcast carries into the alarm instance it names, then
     * rings a fired instance, silences a snoozed or dismissed one, fires a snoozed one again later
     * and schedules what follows a dismissed one.
     */
    class StateChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != CHANGE_STATE_ACTION) return
            val uri = intent.data ?: return
            val state = intent.getIntExtra(ALARM_STATE_EXTRA, -1)
            // The provider takes an instance whole: its row is read, and written back in the new
            // state.
            val values = ContentValues()
            context.contentResolver.query(uri, null, null, null, null)?.use {
                if (!it.moveToFirst()) return
                DatabaseUtils.cursorRowToContentValues(it, values)
            } ?: return
            values.put("alarm_state", state)
            context.contentResolver.update(uri, values, null, null)
            val tag = intent.categories?.firstOrNull() ?: ""
            listener?.onStateChange("alarm", tag, state.toString())
            // a fired instance rings until it is snoozed or dismissed
            if (state == FIRED_STATE) AlarmService.start(context, uri) else AlarmService.stop(context)
            when (state) {
                FIRED_STATE -> AlarmActivityRegistry.activityClass?.let {
                    val ring = Intent(context, it).setAction("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED")
                    // an open main screen takes it as a new intent (MainActivity.onNewIntent)
                    ring.putExtra("_id", ContentUris.parseId(uri))
                    ring.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(ring)
                }
                4 -> setFireAlarm(context, uri, System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L)
                7 -> dismissed(context, values.getAsLong("alarm_id"))
            }
        }
    }

    /**
     * After an instance of [alarmId] is dismissed: a repeating alarm gets its next instance, a
     * one-time alarm is turned off, or deleted when it is to be deleted after use.
     */
    private fun dismissed(context: Context, alarmId: Long) {
        val uri = ContentUris.withAppendedId(ALARMS_URI, alarmId)
        val alarm = readAlarm(context, uri) ?: return
        when {
            alarm.getAsInteger("daysofweek") != 0 -> scheduleAlarm(context, alarmId)
            alarm.getAsInteger("delete_after_use") != 0 -> context.contentResolver.delete(uri, null, null)
            else -> {
                alarm.put("enabled", 0)
                context.contentResolver.update(uri, alarm, null, null)
            }
        }
    }
}
