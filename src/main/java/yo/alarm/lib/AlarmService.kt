package yo.alarm.lib

import alarm.AlarmView
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.Vibrator
import app.alarms.AlarmInstance
import wakelock.AlarmLog

/**
 * The alarm clock's ringing service: runs from an alarm instance's fire until it is snoozed,
 * dismissed or done ([AlarmStateManager] starts and stops it), playing the instance's tone looped
 * on the alarm stream (none for Silence) and vibrating where the instance says so. When it stops
 * it tells the main screen that the alarm is done ("deskclock.ALARM_DONE").
 */
class AlarmService : Service() {
    private lateinit var player: AlarmView
    private lateinit var vibrator: Vibrator

    override fun onCreate() {
        super.onCreate()
        player = AlarmView(this)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri = intent?.data ?: return START_NOT_STICKY
        val instance = AlarmInstance.getInstance(contentResolver, ContentUris.parseId(uri)) ?: return START_NOT_STICKY
        AlarmLog.log("AlarmService: ringing %s", instance)
        running = true
        player.stop()
        vibrator.cancel()
        if (instance.ringtone != AlarmInstance.SILENT_URI) player.play(instance.ringtone)
        @Suppress("DEPRECATION")
        if (instance.vibrate) vibrator.vibrate(VIBRATE_PATTERN, 0)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player.stop()
        vibrator.cancel()
        running = false
        sendBroadcast(Intent("deskclock.ALARM_DONE").setPackage(packageName))
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private val VIBRATE_PATTERN = longArrayOf(500, 500)
        private var running = false

        @JvmField
        var debug = false

        /**
         * Whether an alarm is ringing: from its fire until it is snoozed, dismissed or done.
         */
        @JvmStatic
        fun isRunning(): Boolean = running

        /** Rings the fired alarm instance at [uri]. */
        fun start(context: Context, uri: Uri) {
            context.startService(Intent(context, AlarmService::class.java).setData(uri))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }
}
