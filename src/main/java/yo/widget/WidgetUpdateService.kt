package yo.widget

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import app.host2.HostApp

/**
 * Keeps widgets current before Lollipop, where WidgetHost runs it while any widget exists: each
 * minute tick redraws them, as the time and the day part move on.
 */
class WidgetUpdateService : Service() {
    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            HostApp.getInstance().getWidgetHost().updateAll()
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onDestroy() {
        unregisterReceiver(tickReceiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
