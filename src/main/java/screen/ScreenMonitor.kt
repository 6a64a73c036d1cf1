package screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.core.AppHolder
import app.core.TimeUtils
import rs.lib.mp.event.Signal

/**
 * Tells when the device's screen comes on. Listens for the system's screen-on broadcast from
 * first use and dispatches it on the background thread.
 */
object ScreenMonitor {
    private val screenOnEvent = Signal<Any>()

    private val receiver: BroadcastReceiver by lazy {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                TimeUtils.getBackgroundThread().post {
                    screenOnEvent.dispatch(true)
                }
            }
        }
        AppHolder.context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        receiver
    }

    @JvmStatic
    fun screenOnEvent(): Signal<Any> {
        receiver
        return screenOnEvent
    }
}
