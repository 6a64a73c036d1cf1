package app.alert

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import app.activity2.WeatherIntents
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

/**
 * Builds the dialog that offers to unlock a paid feature. Its button opens the full version offer;
 * the unlock callback runs once the license becomes unlimited, the cancel callback when the dialog
 * is cancelled, and the dismiss action after the offer is opened.
 */
class DialogHelper(private val activity: Activity) {
    private var onCancel: (() -> Unit)? = null
    private var onUnlock: (() -> Unit)? = null
    private var dismissAction: (() -> Unit)? = null

    private val licenseListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (YoModel.licenseManager.isFree()) return
            YoModel.licenseManager.onChange.remove(this)
            onUnlock?.invoke()
        }
    }

    fun setOnCancelCallback(callback: () -> Unit) {
        onCancel = callback
    }

    fun setOnUnlockCallback(callback: () -> Unit) {
        onUnlock = callback
    }

    fun setDismissAction(action: () -> Unit) {
        dismissAction = action
    }

    fun build(title: String, details: String, buttonText: String, icon: Drawable?): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(details)
        if (icon != null) {
            builder.setIcon(icon)
        }
        builder.setPositiveButton(buttonText) { _, _ -> openOffer() }
        builder.setOnCancelListener { onCancel?.invoke() }
        return builder.create()
    }

    private fun openOffer() {
        YoModel.licenseManager.onChange.add(licenseListener)
        activity.startActivity(WeatherIntents.fullVersionOffer(activity, 0, false, false))
        dismissAction?.invoke()
    }
}
