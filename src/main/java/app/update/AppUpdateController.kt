/*
 * Wraps the Play Core AppUpdateManager behind the UpdateController contract. startUpdateFlow
 * registers the install-state listener before launching the update flow, and each install status
 * then reaches the inherited listener as a raw int. The listener stays registered until
 * stopListening, cancel or a failed launch removes it. createInfoTask hands this controller to
 * AppUpdateInfoTask, which reads appUpdateManager directly, so that field stays public.
 */
package app.update

import android.app.Activity
import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import app.core.CrashReporter
import app.prompt.Log2
import app.prompt.SystemContext

class AppUpdateController : UpdateController() {
    /**
     * Created eagerly when the controller is built, so SystemContext must already hold a context
     * by then.
     */
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(SystemContext.getInstance().context)

    private val installStateListener: InstallStateUpdatedListener = InstallStateUpdatedListener { state ->
        val status = state.installStatus()
        Log2.info("AppUpdateController.onStateUpdate(), state.status=$status")
        listener.onStatus(status)
    }

    override fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    override fun stopListening() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun createInfoTask(): UpdateTask {
        return AppUpdateInfoTask(this)

    }

    override fun startUpdateFlow(appUpdateInfo: UpdateInfo, flags: Int, activity: Activity, requestCode: Int) {
        // Registered before launching so that state updates from the flow started below are not
        // missed.
        appUpdateManager.registerListener(installStateListener)
        try {
            // Only NativeAppUpdateInfo is accepted: any other UpdateInfo fails this cast with a
            // ClassCastException, which the catch below does not handle.
            appUpdateManager.startUpdateFlowForResult((appUpdateInfo as NativeAppUpdateInfo).native, flags, activity, requestCode)
        }
        catch (e: IntentSender.SendIntentException) {
            Log2.info("Exception...\n$e")
            CrashReporter.recordException(e)
            // A flow that never started produces no install states, so the listener is removed
            // instead of being left registered.
            appUpdateManager.unregisterListener(installStateListener)

        }
    }

    override fun cancel() {
        // The listener is told before unregistering, so it learns of the cancel even though no
        // further install states will arrive.
        listener.onStatus(20)
        appUpdateManager.unregisterListener(installStateListener)
    }
}
