package stubs

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import app.wallpaper.AlarmStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import yo.alarm.lib.AlarmStateManager.StateChangeReceiver
import yo.host.ui.alarm.AlarmListActivity

/** Opens the alarm list as the app opens it, the user allowing exact alarms; gives back its list. */
fun openAlarmList(): ListView {
    startProviders()
    ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allows exact alarms
    val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
    pumpUntil { activity.isReady && activity.currentFragment?.view != null }
    return activity.currentFragment!!.requireView() as ListView
}

/** Lays the list out on the screen, so that its rows stand as views. */
fun ListView.show() {
    measure(0, 0)
    layout(0, 0, 1000, 2000)
}

/** Adds an alarm at the time picked by the list's add button; gives back the stored alarm. */
fun ListView.addAlarm(hour: Int, minutes: Int): AlarmStore.Alarm {
    show()
    (getChildAt(childCount - 1) as Button).performClick()
    val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
    picker.updateTime(hour, minutes)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return AlarmStore.alarms.all.values.single { it.hour == hour && it.minutes == minutes }
}

/** The exact alarms set to fire the alarm clock's instances. */
fun scheduledFires() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms
    .filter { shadowOf(it.operation).savedIntent.component?.className == StateChangeReceiver::class.java.name }

/** The alarm whose instance a scheduled alarm fires. */
fun ringsFor(alarm: ShadowAlarmManager.ScheduledAlarm) =
    AlarmStore.instances.all[shadowOf(alarm.operation).savedIntent.data!!.lastPathSegment]?.alarmId
