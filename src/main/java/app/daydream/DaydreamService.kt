/*
 * Hosts landscape content inside a dream service. Each event on the service's signal calls
 * startEvent.flush. Firing openAppSignal posts work to the background thread that starts
 * MainActivity and then finishes the dream. Permission requests are answered at once with a
 * granted result, and dispose detaches the listener before the parent cleanup.
 */
package app.daydream

import android.content.Intent
import android.content.pm.PackageManager
import app.activity2.PermissionResultCallback
import app.core.TimeUtils
import app.format.LandscapeContentFragment
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.activity.MainActivity
import yo.daydream.YoDreamService

class DaydreamService(private val service: YoDreamService) :
    LandscapeContentFragment(service, "daydream") {
    /**
     * Dispatched when the user asks for the app from the dream (a tap on it).
     */
    val openAppSignal = Signal<Any>()

    /**
     * Kept in a field so that dispose can remove the same instance it added.
     */
    private val serviceEventListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            startEvent.flush()
        }
    }

    init {
        val activity = service
        activity.signal.add(serviceEventListener)
        openAppSignal.add { _: Any? ->
            TimeUtils.getBackgroundThread().post {
                val intent = Intent()
                // Starting an activity from a service context, which is not an activity, needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setClass(service, MainActivity::class.java)
                service.startActivity(intent)
                // The dream is closed only after the activity launch has been requested.
                activity.finish()
            }
        }
    }

    /**
     * Selector position changes are ignored in the dream.
     */
    public override fun onSelectorPositionChanged(screenX: Int) {
    }

    // permissions are reported as granted without asking
    public override fun requestPermissions(permissions: Array<String>, callback: PermissionResultCallback) {
        // The result array has one entry, whatever the size of permissions.
        callback.onResult(intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    override fun requestStoragePermission(callback: PermissionResultCallback) {
        callback.onResult(intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    public override fun dispose() {
        // The listener is removed first, so service signals no longer reach this fragment during
        // or after the parent dispose.
        service.signal.remove(serviceEventListener)
        super.dispose()
    }
}
