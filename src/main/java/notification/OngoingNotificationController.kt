/*
 * Decides whether the ongoing notification service should run, then starts or stops it. Each entry
 * point (activity, boot, host change, options change, alarm) calls updateServiceState with a
 * reason and a flag saying whether that call may start the service. The target state comes from
 * display suppression, the options and the system context label, and it acts only when it differs
 * from the remembered started flag. On Android 12 and later, starts from boot or alarm are
 * guarded: a refused start is reported, and for boot it is handed to an alarm through the
 * receiver. stateChanged fires after each change that goes through.
 */
package notification

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import app.base.ActivityAwareController
import app.core.CrashReporter
import app.core.Logger
import app.host2.HostApp
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import app.wallpaper.NotificationOptions
import rs.lib.mp.event.Signal
import yo.host.service.OngoingNotificationService
import yo.host.service.OngoingNotificationServiceReceiver
import yo.lib.mp.model.YoModel

class OngoingNotificationController: ActivityAwareController() {
    /**
     * Records the last state this controller acted on, not a live reading of the service; it is
     * reset to false when a guarded start throws.
     */
    var started = false
        private set

    /**
     * Dispatched with null after each change of started that completes.
     */
    val stateChanged = Signal<Any>()

    private fun canStartService(): Boolean {
        // Avoids a second start while the service reports itself running.
        if (!OngoingNotificationService.running) {
            return true
        }
        Log2.info(TAG, "OngoingNotificationService is already running")
        return false
    }

    private fun startServiceSafely(context: Context, intent: Intent) {
        if (!canStartService()) {
            return
        }
        ContextCompat.startForegroundService(context, intent)
    }

    override fun onActivity() {
        updateServiceState(true, "activity")
    }

    fun onBootCompleted() {
        // Before Android 12 the boot event does nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            updateServiceState(true, "boot")
        }
    }

    fun onHostChanged() {
        // Passes starting=false, so on Android 12 and later this call can never start the service.
        updateServiceState(false, "host")
    }

    fun onOptionsChanged() {
        requestOptionsUpdate()
    }

    /**
     * Request service to update its state following options changes
     */
    fun requestOptionsUpdate() {
        updateServiceState(true, "options")
    }

    fun onAlarm() {
        Logger.log(TAG, "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }

    /**
     * Start/stops ongoing notification service if needed
     * @param starting whether this call may start the service in the foreground
     * @param reason the caller, written to the log
     */
    fun updateServiceState(starting: Boolean, reason: String) {
        val isSuppressed = DisplayFlags.isSuppressed
        // The service should run unless display is suppressed or a system context label is set.
        // While options are not loaded it assumes on; once they are loaded it follows
        // NotificationOptions.isActive(). Example: not suppressed, options unloaded and label null
        // gives true.
        var isStarting = !isSuppressed && (!YoModel.options.isLoaded || NotificationOptions.isActive()) && SystemContext.label == null
        val sdkInt = Build.VERSION.SDK_INT
        // Before Lollipop the service also needs loaded options with the option enabled, so
        // unloaded options mean off there.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            isStarting = isStarting && YoModel.options.isLoaded && NotificationOptions.option.isEnabled
        }
        // Drops repeated calls that would not change the remembered state.
        if (started == isStarting) {
            return;
        }
        if (isStarting && sdkInt >= Build.VERSION_CODES.S) {
            Log2.info(TAG, "updateServiceState: staring in foreground $starting")
        }

        // started stays unchanged here, so a later call with starting=true still sees a change and
        // starts the service.
        if (sdkInt >= Build.VERSION_CODES.S && !starting && isStarting) {
            // on Android 12+ the service is only started by calls that allow a foreground start
            return
        }

        Log2.info(TAG, "updateServiceState: reason=" + reason + ", isStarting=" + isStarting + ", optionsLoaded=" + YoModel.options.isLoaded)
        // Set before the start attempt; the failure path below reverts it.
        started = isStarting

        val hostApp = HostApp.getInstance()

        val context = hostApp.context
        val intent = Intent(context, OngoingNotificationService::class.java)
        if (started) {
            Log2.info(TAG, "starting service")
            // Only boot and alarm count as background starts; other reasons start without a catch.
            val isBackground = reason == "boot" || reason == "alarm"
            if (sdkInt >= Build.VERSION_CODES.S && isBackground) {
                try {
                    startServiceSafely(context, intent)
                    if (reason == "alarm") {
                        CrashReporter.report(RuntimeException("Successfully started service from alarm"))
                    }
                } catch (e: IllegalStateException) {
                    Logger.logException(e)
                    if (reason == "alarm") {
                        CrashReporter.report(RuntimeException("Problem starting service from alarm"))
                    } else {
                        CrashReporter.report(e)

                        if (e is ForegroundServiceStartNotAllowedException) {
                            // foreground start was refused, hand the start over to the receiver
                            OngoingNotificationServiceReceiver.scheduleAlarm(context)
                        }
                    }
                    // Resetting started lets the next call try again; stateChanged is not
                    // dispatched for the failed start.
                    started = false
                    return
                }
            } else {
                startServiceSafely(context, intent)
            }
        } else if (sdkInt < Build.VERSION_CODES.O) {
            Log2.info(TAG, "stopping service")
            context.stopService(intent)
        }

        stateChanged.dispatch(null)
    }

    companion object {
        private const val TAG = "OngoingNotificationServiceController"
    }

}
