/*
 * Builds a cancelable alert dialog telling the user that a permission is needed to set alarms. Its
 * only button is a translated "Next", which runs the optional onNext callback.
 */
package alarm

import android.app.Activity
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import app.debug2.Localizer

import yo.app.R

/**
 * Shows a dialog explaining that a permission is required to set alarms.
 */
object AlarmPermissionDialog {

    /**
     * Returns the dialog without showing it, so the caller must show it. With a null onNext, the
     * button only closes the dialog.
     */
    @JvmStatic
    fun createDialog(activity: Activity, onNext: (() -> Unit)?): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Localizer.translate("YoWindow requires a permission to set alarms."))
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
        builder.setCancelable(true)
        builder.setPositiveButton(Localizer.translate("Next"), DialogInterface.OnClickListener { di, i -> onPositiveClick(onNext, di, i) })
        val dialog = builder.create()
        builder.setOnCancelListener(DialogInterface.OnCancelListener { di -> onCancel(di) })
        return dialog
    }

    private fun onCancel(di: DialogInterface) {

    }

    private fun onPositiveClick(onNext: (() -> Unit)?, di: DialogInterface, i: Int) {
        onNext?.invoke()
    }
}
