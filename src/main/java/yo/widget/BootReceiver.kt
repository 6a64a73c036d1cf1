/*
 * Logs every broadcast it receives and, only for the boot-completed action, tells the host app's
 * ongoing notification controller that boot has finished; other actions are ignored.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.host2.HostApp
import app.prompt.Log2

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log2.info("BootReceiver.onReceive()")
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                run {
                    HostApp.getInstance().ongoingNotificationController.onBootCompleted()
                    return
                }
            }
        }
    }
}
