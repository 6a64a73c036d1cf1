/*
 * Offers the exact-alarm permission as a startup guide. onLaunch finishes at once when exact
 * alarms can already be scheduled; otherwise it shows the permission dialog, whose confirm action
 * opens the system screen for that permission. Closing the dialog finishes the guide, and doFinish
 * dismisses any dialog still held.
 */
package app.guides

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import alarm.AlarmPermissionDialog
import androidx.appcompat.app.AlertDialog
import app.compat.AlarmCompat
import app.format.LandscapeContentFragment

class ExactAlarmPromo(controller: StartupTutorials) : Guide(controller) {
    private var dialog: AlertDialog? = null

    init {
        isCancelable = true
    }

    @SuppressLint("InlinedApi")
    private fun showAlarmDialog() {
        val f = host.window as LandscapeContentFragment
        val activity = f.fragment.requireActivity()
        val dialog = AlarmPermissionDialog.createDialog(activity) {
            // The settings action used next exists only from Android 12 (S), so this check throws
            // on older versions.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
        }
        dialog.setOnDismissListener {
            finish()
        }
        this.dialog = dialog
        dialog.show()
    }

    override fun doFinish() {
        super.doFinish()
        dialog?.apply {
            dismiss()
            dialog = null
        }
    }

    override fun onLaunch() {
        val fragment = host.window as LandscapeContentFragment
        if (AlarmCompat.canScheduleExactAlarms(fragment.context)) {
            finish()
            return
        }
        showAlarmDialog()
    }

}
