/*
 * Builds the dialog shown when the app cannot run on this device. Its one button opens the store
 * product page. Any dismissal finishes the hosting activity, so the activity cannot carry on
 * behind the dialog.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import app.debug2.Localizer
import ui.openUri
import yo.lib.mp.model.StoreUtil

internal object IncompatibleVersionDialogs {
    @JvmStatic
    fun createIncompatibleDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val anchor = ":( $debugMark"
        builder.setMessage(
                Localizer.translate("This version of the app is not compatible with your device.") +
                        " ${Localizer.translate("Please, install YoWindow from Google Play.")}")
        builder.setTitle(anchor)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { _, _ ->
            onOpenStoreClick(activity)
        }
        val dialog = builder.create()
        // Pressing the store button also dismisses the dialog, so the activity finishes after the
        // store page is requested, as well as on back press.
        dialog.setOnDismissListener { dialog: DialogInterface ->
            onStoreDialogDismissed(activity, dialog)
        }
        return dialog
    }

    private fun onOpenStoreClick(activity: Activity) {
        val uri = Uri.parse(StoreUtil.getProductPageUrl())
        activity.openUri(uri)
    }

    private fun onStoreDialogDismissed(activity: Activity, dialog: DialogInterface) {
        activity.finish()
    }
}
