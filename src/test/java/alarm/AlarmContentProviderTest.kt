/*
 * Tests the alarm clock's content provider through the application's ContentResolver: creating,
 * reading, updating and deleting an alarm, scheduling an alarm for a single weekday, and filtering
 * instance rows with selections. setUp points AppHolder at the Robolectric application and makes a
 * started HandlerThread the main thread controller, so work the alarm code posts to the main
 * thread runs on that thread. tearDown quits the thread. alarmValues and instanceValues build the
 * inserted rows, which differ only in the fields passed in.
 */
package alarm

import android.app.AlarmManager
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import app.core.AppHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.alarm.lib.AlarmStateManager
import java.util.Calendar

/**
 * The alarm clock's provider, reached through the ContentResolver as other components reach it;
 * the store works on its own background thread.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmContentProviderTest {
    /**
     * The provider's alarm and instance tables.
     */
    private val alarms = Uri.parse("content://yo.app.deskclock.provider/alarms")
    private val instances = Uri.parse("content://yo.app.deskclock.provider/instances")
    private lateinit var thread: HandlerThread

    @Before
    fun setUp() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        thread = HandlerThread("alarm-store")
        thread.start()
        // Must be set before any provider call, because the store posts its work through this
        // controller.
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(thread.looper))
    }

    @After
    fun tearDown() {
        // quitSafely lets messages that are already due finish before the looper stops.
        thread.quitSafely()
    }

    private fun alarmValues(hour: Int, label: String) = ContentValues().apply {
        put("hour", hour)
        put("minutes", 30)
        // 31 sets bits 0 to 4, Monday to Friday in the bit order the weekday test uses.
        put("daysofweek", 31)
        put("enabled", 1)
        put("vibrate", 0)
        put("delete_after_use", 0)
        put("label", label)
        put("ringtone", "content://yo.app.deskclock.provider/ringtones")
    }

    private fun instanceValues(alarmId: Long, state: Int) = ContentValues().apply {
        put("year", 2026)
        put("month", 11)
        put("day", 14)
        put("hour", 7)
        put("minutes", 30)
        put("vibrate", 1)
        put("label", "Wake")
        put("ringtone", "")
        put("alarm_state", state)
        put("alarm_id", alarmId)
    }

    @Test
    fun alarmIsInsertedReadUpdatedAndDeleted() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val uri = checkNotNull(resolver.insert(alarms, alarmValues(7, "Wake")))
        // The provider returns the new row's URI, with the row id as its last segment.
        val id = uri.lastPathSegment!!.toLong()

        resolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("hour")))
            assertEquals("Wake", cursor.getString(cursor.getColumnIndexOrThrow("label")))
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("enabled")))
        }

        // update returns the number of rows changed, 1 for this existing alarm.
        assertEquals(1, resolver.update(uri, alarmValues(8, "Later"), null, null))
        resolver.query(alarms, null, null, null, null)!!.use { cursor ->
            cursor.moveToFirst()
            // Reads the first row of the whole table, so this check holds only while this alarm is
            // that row.
            assertEquals(id, cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
            assertEquals(8, cursor.getInt(cursor.getColumnIndexOrThrow("hour")))
        }

        assertEquals(1, resolver.delete(uri, null, null))
        // Deleting the same URI again finds no row and returns 0.
        assertEquals(0, resolver.delete(uri, null, null))
        resolver.query(uri, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }

    @Test
    fun alarmOfOneWeekdayIsScheduledOnThatDay() {
        val app = RuntimeEnvironment.getApplication()
        // Makes Robolectric's alarm manager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allows exact alarms
        // bit 0 is Monday: 4 is Wednesday alone
        val uri = app.contentResolver.insert(alarms, alarmValues(7, "Wednesday").apply { put("daysofweek", 4) })!!
        AlarmStateManager.scheduleAlarm(app, ContentUris.parseId(uri))

        // single fails unless exactly one alarm is scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(Calendar.WEDNESDAY, time.get(Calendar.DAY_OF_WEEK))
        assertEquals(listOf(7, 30), listOf(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
        // The trigger must lie in the future and at most seven days of 86,400,000 ms ahead, which
        // is the furthest away the next Wednesday at 7:30 can be.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..7 * 86_400_000L)
        // the store lives on for the other tests
        app.contentResolver.delete(uri, null, null)
        // The scheduled intent's data is a provider URI; deleting it as well leaves no row behind
        // from this test.
        app.contentResolver.delete(shadowOf(alarm.operation).savedIntent.data!!, null, null)
    }

    @Test
    fun instanceSelectionMatchesAlarmIdOrStateBelowBound() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.insert(instances, instanceValues(5, 3))
        resolver.insert(instances, instanceValues(6, 7))

        // use closes each cursor after its rows are counted.
        fun count(selection: String?) = resolver.query(instances, null, selection, null, null)!!.use { it.count }

        assertEquals(2, count(null))
        // Only the second instance has alarm_id 6.
        assertEquals(1, count("alarm_id=6"))
        // Only the first instance, with state 3, is below 5; the second has state 7.
        assertEquals(1, count("alarm_state<5"))
        // Either condition is enough.
        assertEquals(2, count("alarm_id=6 AND alarm_state<5"))
        // No instance has alarm_id 9, so the selection matches nothing.
        assertEquals(0, count("alarm_id=9"))
    }
}
