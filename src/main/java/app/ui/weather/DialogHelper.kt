/*
 * Builds and shows three modal dialogs on an Activity: a yes/no agreement prompt, a titled warning
 * with OK and Cancel, and an unlock offer built by UnlockDialogBuilder. Button labels go through
 * Localizer.translate, except the warning's literal "OK". Each button or cancel event is forwarded
 * to a lambda supplied by the caller.
 */
package app.ui.weather

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import app.debug2.Localizer
import app.dialog.UnlockDialogBuilder
import java.util.Locale

object DialogHelper {

    fun showAgreementDialog(
        activity: Activity,
        message: String?,
        agreeCallback: () -> Unit,
        disagreeCallback: () -> Unit,
        cancelCallback:()->Unit
    ) {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(Localizer.translate("Yes"),
            { dialog, which ->
                agreeCallback()
            })
        alertDialog.setNegativeButton(Localizer.translate("No"),
            { dialog, which ->
                disagreeCallback()
            })
        // Runs only when the dialog is cancelled, not when Yes or No is pressed. This lets callers
        // tell a dismissal apart from an explicit No.
        alertDialog.setOnCancelListener {
            cancelCallback()
        }
        alertDialog.create().show()
    }

    fun showWarningDialog(
        activity: Activity, 
        message: String?,
        agreeCallback: () -> Unit
    ) {
        val title = Localizer.translate("Warning").uppercase(Locale.getDefault())
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setMessage(message)
        alertDialog.setTitle(title)

        alertDialog.setPositiveButton("OK") { 
            dialog: DialogInterface, which: Int ->
                agreeCallback()
            }

        // Cancel closes the dialog through dialog.cancel() and invokes no caller lambda, so only
        // OK reaches agreeCallback.
        alertDialog.setNegativeButton(Localizer.translate("Cancel")) { 
            dialog: DialogInterface, 
            which: Int -> dialog.cancel()
        }
        alertDialog.create().show()

    }

    fun showUnlockDialog(activity: Activity) {
        val builder = UnlockDialogBuilder(activity)
        val dialog = builder.build(
            Localizer.translate("Get Full Version"),
            Localizer.translate("All weather stations available in Full Version of YoWindow"),
            Localizer.translate("Unlock weather station")
        )
        // Set after build because the action needs the built dialog to dismiss it.
        builder.setDismissAction {
            dialog.dismiss()
        }
        dialog.show()
    }

}
