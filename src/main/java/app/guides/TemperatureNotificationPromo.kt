/*
 * Warns that the status-bar temperature is missing because notifications are off, using a dialog
 * built by createBuilder. onLaunch shows that dialog, and the guide finishes when it is dismissed.
 * The positive button opens the app's notification settings, or the "prima" channel settings when
 * only that channel is off. On dismissal a checked "Remind Me Later" box reschedules the offer by
 * session count, while an unchecked box stores -1 as the next launch count. shouldShow requires
 * the notification to be both enabled and showing temperature.
 */
package app.guides

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.compat.DeviceUtils
import app.debug2.Localizer
import app.wallpaper.NotificationOptions
import app.format.LandscapeContentFragment
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class TemperatureNotificationPromo(host: StartupTutorials) : Guide(host) {
    private fun showDialog() {
        val f = host.window as LandscapeContentFragment
        val ctx = f.context
        val d = createBuilder(ctx, dismissed = {
            finish() // mark promo finished
        }).create()
        d.show()
    }

    override fun onLaunch() {
        showDialog()
    }

    companion object {
        /**
         * Being in the companion, it needs no guide instance. The dismissed callback runs last,
         * after the offer schedule has been saved.
         */
        fun createBuilder(ctx: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(ctx, R.layout.alert_check_box, null)
            val checkBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // The box starts checked, so dismissing without touching it postpones the offer
            // instead of storing -1.
            checkBox.isChecked = true
            checkBox.text = Localizer.translate("Remind Me Later")
            val cause = Localizer.translate("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(ctx)
            builder.setMessage(Localizer.translate("Cause: notifications were disabled for YoWindow.") +
                    "\n                    \n" +
                    Localizer.translate("Enable notifications to display the temperature."))
            builder.setTitle(cause)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(
                Localizer.format("Open {0}", Localizer.translate("Notification Settings")),
                DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    val notificationsEnabled = DeviceUtils.areNotificationsEnabled(ctx)
                    val channelEnabled = DeviceUtils.isNotificationChannelEnabled(ctx, "prima")
                    // App-level settings take priority. The channel screen opens only when app
                    // notifications are on but the channel is off; with both on, the app screen
                    // opens as a fallback.
                    if (!notificationsEnabled) {
                        DeviceUtils.openAppNotificationSettings(ctx)
                    } else if (!channelEnabled) {
                        DeviceUtils.openChannelSettings(ctx, "prima")
                    } else {
                        DeviceUtils.openAppNotificationSettings(ctx)
                    }
                })
            builder.setOnDismissListener { dialogInterface ->
                if (checkBox.isChecked) {
                    // postpone the next offer and double the interval after it
                    val sessionCount = GeneralSettings.getActivitySessionCount()
                    // Example: with 10 sessions and a delta of 4, the next offer comes at session
                    // 14 and the delta after that becomes 8, because the old delta is read before
                    // it is doubled.
                    val delta = GeneralOptions.getOfferLaunchDelta("temperatureNotificationMissing")
                    GeneralOptions.setOfferLaunchDelta("temperatureNotificationMissing", delta * 2)
                    GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", sessionCount + delta)
                } else {
                    GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1)
                }
                dismissed()
            }
            return builder
        }

        /**
         * Both notification options must be on.
         */
        fun shouldShow(): Boolean {
            return NotificationOptions.isEnabled() && NotificationOptions.isTemperatureVisible()
        }
    }
}
