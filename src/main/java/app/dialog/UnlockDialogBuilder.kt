/*
 * Builds unlock prompts through a DialogHelper and exposes two deferred event queues that report
 * how the prompt ended. Cancelling dispatches resetEvent, while unlocking dispatches changeEvent
 * and then clears both queues. buildForLandscape tailors the title, details and icon when the
 * landscape id names a premium plugin landscape. Otherwise it falls back to a generic full-version
 * prompt.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.alert.DialogHelper
import app.core.Logger
import app.debug2.Localizer
import app.holder.DeferredQueue
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class UnlockDialogBuilder(private val activity: Activity) {

    val changeEvent = DeferredQueue<Any>()
    val resetEvent = DeferredQueue<Any>()
    private val dialogHelper: DialogHelper

    init {
        dialogHelper = DialogHelper(activity)
        dialogHelper.setOnCancelCallback { resetEvent.dispatch() }
        dialogHelper.setOnUnlockCallback {
            changeEvent.dispatch()
            changeEvent.clear()
            resetEvent.clear()
        }
    }


    fun build(title: String, details: String, buttonText: String): AlertDialog {
        // The plain build passes no icon.
        return dialogHelper.build(title, details, buttonText, null)
    }

    fun setDismissAction(action: () -> Unit) {
        dialogHelper.setDismissAction(action)
    }

    @SuppressLint("InflateParams")
    fun buildForLandscape(landscapeId: String): AlertDialog {
        Logger.log("UnlockDialog", "buildForLandscapeId $landscapeId")
        var isLandscapePremium = false
        var icon: Drawable? = null
        var title = Localizer.translate("Get Full Version")
        val info = LandscapeInfoCollection.get(landscapeId)
        // All three checks must hold and the manifest type must be plugin. Otherwise the generic
        // title, no icon and the shorter details are kept. A plugin manifest with no name throws.
        if (info != null && info.hasManifest && info.isPremium) {
            val manifest = info.manifest
            if (manifest.type == "plugin") {
                val name = info.manifest.name ?: throw IllegalStateException("Required value was null.")
                title = Localizer.translate("Landscape") + " - " + Localizer.translate(name)
                isLandscapePremium = true
                icon = ContextCompat.getDrawable(activity, manifest.drawableId)
            }
        }
        var details = Localizer.translate("All the landscapes available in Full Version of YoWindow")
        if (isLandscapePremium) {
            // For a premium plugin, the details become the time-trial sentence, a space, then the
            // generic details.
            details = Localizer.translate("Time trial is over.") + " " + details
        }
        return dialogHelper.build(title, details, Localizer.translate("Unlock landscape"), icon)
    }
}
