package yo.host.ui.alarm

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import app.alarms.AlarmInstance
import app.wallpaper.AlarmStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StartsApp
import stubs.addAlarm
import stubs.openAlarmList
import stubs.ringsFor
import stubs.scheduledFires
import stubs.show
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.host.YoWindowApplication

/**
 * An alarm given a tone through its Sound (the ringtone picker) rings with it, looped, from its
 * time until it is snoozed, again when the snooze ends, until it is dismissed; one given Silence
 * rings with none.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class AlarmSoundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()

    /** Its time comes: the ringing service is started, and run here as Android runs it. */
    private fun fire(alarm: AlarmStore.Alarm): Ring {
        scheduledFires().single { ringsFor(it) == alarm.id }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AlarmService::class.java.name }
        val service = Robolectric.buildService(AlarmService::class.java, start).create().startCommand(0, 1)
        assertTrue(AlarmService.isRunning())
        return Ring(start, service)
    }

    private class Ring(val start: Intent, val service: ServiceController<AlarmService>)

    /** Snooze (4) or Dismiss (7) on the main screen's prompt: the service is stopped. */
    private fun answer(ring: Ring, tag: String, state: Int) {
        val instance = AlarmInstance.getInstance(app.contentResolver, ContentUris.parseId(ring.start.data!!))
        app.sendBroadcast(AlarmStateManager.createStateChangeIntent(app, tag, instance, state))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ring.service.destroy()
        assertFalse(AlarmService.isRunning())
    }

    @Test
    fun alarmRingsWithItsTone() {
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        val tone = RingtonePickerActivity.defaultSoundUri // the picker's "YoWindow"; the device has no other tones
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(3000, 0))
        val list = openAlarmList()
        val toned = list.addAlarm(6, 45)
        val silent = list.addAlarm(7, 10)

        // Sound: the picker's item, OK, and its answer back to the list
        fun pickSound(alarm: AlarmStore.Alarm, item: Int) {
            list.show()
            val row = list.headerViewsCount + AlarmStore.alarms.all.values.toList().indexOf(alarm)
            list.performItemClick(list.getChildAt(row), row, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            val request = shadowOf(list.context as Activity).nextStartedActivityForResult
            val picker = Robolectric.buildActivity(RingtonePickerActivity::class.java, request.intent).setup().get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, item, 0)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(list.context as Activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        pickSound(silent, 0)
        pickSound(toned, 1)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().second.state) // its preview

        fun ringsWithTone(): ShadowMediaPlayer {
            val (player, shadow) = players.last()
            assertEquals(listOf(ShadowMediaPlayer.State.STARTED, true, DataSource.toDataSource(app, tone)),
                listOf(shadow.state, player.isLooping, shadow.dataSource))
            return shadow
        }
        val ring = fire(toned)
        val player = ringsWithTone()
        answer(ring, "SNOOZE_MAIN_DIALOG", 4)
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        // the snooze ends: it rings again with its tone, until it is dismissed
        val again = fire(toned)
        val playerAgain = ringsWithTone()
        answer(again, "DISMISS_MAIN_DIALOG", 7)
        assertEquals(ShadowMediaPlayer.State.END, playerAgain.state)

        // Silence rings with none
        val made = players.size
        fire(silent)
        assertEquals(made, players.size)
    }
}
