/*
 * Fetches update info asynchronously: doStart asks the controller's AppUpdateManager, then the
 * Play task either stores a NativeAppUpdateInfo result and calls done, or finishes with a
 * translated generic error.
 */
package app.update

import android.os.Build
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.gms.tasks.OnSuccessListener
import app.debug2.Localizer
import rs.lib.mp.RsError

class AppUpdateInfoTask(private val appUpdate: AppUpdateController): UpdateTask() {
    override fun doStart() {
        // Below API 21 this throws rather than calling errorFinish, so the caller sees an
        // exception, not a task error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw IllegalStateException("App update is only available starting from API 21")
        }

        val infoTask = appUpdate.appUpdateManager.getAppUpdateInfo()

        infoTask.addOnSuccessListener(OnSuccessListener<AppUpdateInfo> { nativeInfo ->
            setResult(NativeAppUpdateInfo(nativeInfo))
            done()
        })

        infoTask.addOnFailureListener {
            errorFinish(RsError("error", Localizer.translate("Error")))
        }
    }
}
