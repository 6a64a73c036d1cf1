package yo.alarm.lib

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import app.alarms.AlarmInstance

/**
 * Moves the alarm clock's alarms between their states; the listener hears of each change
 * (category, action, label) for the analytics.
 */
object AlarmStateManager {
    private const val CHANGE_STATE_ACTION = "change_state"
    private const val ALARM_STATE_EXTRA = "intent.extra.alarm.state"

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
     * Writes the state a state-change broadcast carries into the alarm instance it names.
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
        }
    }
}
