/*
 * Builds a dialog asking the user to remove the second installed edition. It cannot be cancelled,
 * so its only exit is the uninstall button. That button starts the system uninstall request for
 * the other package and then finishes the activity.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import app.debug2.Localizer

internal object UninstallFreeDialogs {
    @JvmStatic
    fun createUninstallDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)

        val dialogTitle = Localizer.translate("Uninstall \"YoWindow Free\"")
        builder.setMessage("""
               ${Localizer.translate("You have both Full and Free editions of YoWindow installed.")}
               ${Localizer.translate("Please, uninstall YoWindow Free, to avoid the confusion.")}
               """.trimIndent())
                .setCancelable(false)
                .setTitle(dialogTitle)
                .setPositiveButton(Localizer.translate("Uninstall \"YoWindow Free\"")) { _, _ -> onUninstallClick(activity) }
        return builder.create()

    }

    private fun onUninstallClick(activity: Activity) {
        // ACTION_DELETE with a package URI asks the system to show its own uninstall confirmation
        // for that package.
        val uri = Uri.fromParts("package", "yo.app.free", null)
        val intent = Intent(Intent.ACTION_DELETE, uri)
        activity.startActivity(intent)
        activity.finish()
    }
}
