package alarm

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.alarms.AlarmInstance
import wakelock.AlarmLog

/**
 * The ringing alarm's line over the activity's content: its time and label. The snooze and
 * dismiss choice is the HUD's alarm prompt. It also plays an alarm sound (the ringtone picker's
 * preview, the ringing alarm's tone in AlarmService), looped on the alarm stream, until stopped.
 */
class AlarmView(private val context: Context) {
    private var view: TextView? = null
    private var player: MediaPlayer? = null

    fun show(instance: AlarmInstance?) {
        instance ?: return
        val view = view ?: createView().also { view = it }
        val time = String.format("%d:%02d", instance.hour, instance.minutes)
        view.text = if (instance.label.isNullOrEmpty()) time else time + "  " + instance.label
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun dispose() {
        val view = view ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        this.view = null
    }

    /**
     * Plays the sound at uri in a loop; a sound that can't be opened is logged and not played.
     */
    fun play(uri: Uri) {
        stop()
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            player.setDataSource(context, uri)
            player.isLooping = true
            player.prepare()
            player.start()
            this.player = player
        } catch (e: Exception) {
            AlarmLog.log("play failed: uri=%s, %s", uri, e)
            player.release()
        }
    }

    fun stop() {
        player?.stop()
        release()
    }

    fun release() {
        player?.release()
        player = null
    }

    private fun createView(): TextView {
        val activity = context as Activity
        val view = TextView(activity)
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(0xCC000000.toInt())
        view.textSize = 32f
        view.gravity = Gravity.CENTER
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view, params)
        return view
    }
}
