/*
 * Adapts a Play Core AppUpdateInfo to UpdateInfo by forwarding each query, keeping the wrapped
 * object public so AppUpdateController can unwrap it.
 */
package app.update

import com.google.android.play.core.appupdate.AppUpdateInfo

class NativeAppUpdateInfo(val native: AppUpdateInfo) : UpdateInfo {

    override fun isUpdateTypeAllowed(type: Int): Boolean {
        return native.isUpdateTypeAllowed(type)
    }

    override fun getInstallStatus(): Int {
        return native.installStatus()
    }

    override fun getUpdateAvailability(): Int {
        return native.updateAvailability()
    }

}
