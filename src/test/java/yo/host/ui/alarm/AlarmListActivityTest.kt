package yo.host.ui.alarm

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import app.wallpaper.AlarmStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.startProviders
import stubs.pumpUntil
import yo.alarm.lib.AlarmStateManager.StateChangeReceiver
import yo.host.YoWindowApplication
import java.util.Calendar

/**
 * The alarm list, opened as the app opens it: an alarm added there at the time picked is in the
 * alarm clock's store, on, and shows in the list; it is scheduled, a long press turns it off and
 * on, and it rings at its time.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class AlarmListActivityTest {
    @Test
    fun alarmAddedInTheListIsStored() {
        startProviders()
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allows exact alarms
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        pumpUntil { activity.isReady && activity.currentFragment?.view != null }
        val list = activity.currentFragment!!.requireView() as ListView
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val before = list.adapter.count

        (list.getChildAt(list.childCount - 1) as Button).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(6, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val added = AlarmStore.alarms.all.values.single { it.hour == 6 && it.minutes == 45 }
        assertEquals(true, added.isEnabled())
        assertEquals(before + 1, list.adapter.count)

        // it is scheduled at its next 6:45; a long press turns it off (cancelled) and on again
        val app = RuntimeEnvironment.getApplication()
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun scheduled() = alarmManager.scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == StateChangeReceiver::class.java.name }
        val row = list.headerViewsCount + AlarmStore.alarms.all.values.toList().indexOf(added)
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        assertEquals(false, added.isEnabled())
        assertEquals(0, scheduled().size)
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        val alarm = scheduled().single()
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(6, 45), listOf(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))

        // when that time comes, it rings on the main screen
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val ring = shadowOf(app).nextStartedActivity
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", ring.action)
        assertEquals(5, AlarmStore.instances.all[ring.getLongExtra("_id", -1).toString()]!!.alarmState)
    }
}
