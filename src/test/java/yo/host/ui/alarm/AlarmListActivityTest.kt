package yo.host.ui.alarm

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import app.wallpaper.AlarmStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.addAlarm
import stubs.openAlarmList
import stubs.ringsFor
import stubs.scheduledFires
import stubs.show
import yo.app.R
import yo.host.YoWindowApplication
import java.util.Calendar

/**
 * The alarm list, opened as the app opens it: an alarm added there at the time picked is in the
 * alarm clock's store, on, and shows in the list; it is scheduled, a long press turns it off and
 * on, and it rings at its time. A tap's menu gives it days of the week and a label, and deletes it,
 * each shown in the list at once; a deleted alarm is no longer scheduled.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class AlarmListActivityTest {
    @Test
    fun alarmAddedInTheListIsStored() {
        val list = openAlarmList()
        list.show()
        val before = list.adapter.count

        val added = list.addAlarm(6, 45)
        assertEquals(true, added.isEnabled())
        assertEquals(before + 1, list.adapter.count)

        // it is scheduled at its next 6:45; a long press turns it off (cancelled) and on again
        val app = RuntimeEnvironment.getApplication()
        val row = list.headerViewsCount + AlarmStore.alarms.all.values.toList().indexOf(added)
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        assertEquals(false, added.isEnabled())
        assertEquals(0, scheduledFires().size)
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        val alarm = scheduledFires().single()
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(6, 45), listOf(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))

        // when that time comes, it rings on the main screen
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val ring = shadowOf(app).nextStartedActivity
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", ring.action)
        assertEquals(5, AlarmStore.instances.all[ring.getLongExtra("_id", -1).toString()]!!.alarmState)

        // a tap's menu gives an alarm its days and label, and deletes it
        val early = list.addAlarm(5, 40)
        val late = list.addAlarm(22, 15)
        fun row(alarm: AlarmStore.Alarm) = list.headerViewsCount + AlarmStore.alarms.all.values.toList().indexOf(alarm)
        fun choose(alarm: AlarmStore.Alarm, item: Int): AlertDialog {
            list.show()
            list.performItemClick(list.getChildAt(row(alarm)), row(alarm), 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

        // Repeat: Monday to Friday; it rings next on a weekday
        val days = choose(early, 1)
        for (day in 0..4) days.listView.performItemClick(null, day, 0)
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(31, early.daysOfWeek)
        assertEquals("05:40  Mon Tue Wed Thu Fri  on", list.adapter.getItem(row(early)))
        val next = Calendar.getInstance().apply { timeInMillis = scheduledFires().single { ringsFor(it) == early.id }.triggerAtTime }
        assertFalse(next.get(Calendar.DAY_OF_WEEK) in listOf(Calendar.SATURDAY, Calendar.SUNDAY))

        // Label
        val label = choose(early, 2)
        label.findViewById<EditText>(R.id.input_text).setText("Work")
        label.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("05:40  Mon Tue Wed Thu Fri  Work  on", list.adapter.getItem(row(early)))

        // Delete: gone from the list and the store, and its time no longer set
        val count = list.adapter.count
        val lateInstance = shadowOf(scheduledFires().single { ringsFor(it) == late.id }.operation).savedIntent.data
        choose(late, 3)
        assertEquals(count - 1, list.adapter.count)
        assertFalse(AlarmStore.alarms.all.containsKey(late.id.toString()))
        assertTrue(scheduledFires().none { shadowOf(it.operation).savedIntent.data == lateInstance })
    }
}
