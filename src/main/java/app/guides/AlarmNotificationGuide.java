/*
 * Startup guide that asks the user to enable alarm notifications when alarms exist but
 * notifications for them are switched off. isAlarmNotificationNeeded decides whether to show it,
 * using a last-shown time kept in general options. doStart records that time and shows the dialog,
 * and dismissing the dialog finishes the guide. createAlarmDialog can also be used alone, without
 * the dismiss handling.
 */
package app.guides;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.alarms.AlarmInstance;

import app.compat.DeviceUtils;
import app.debug2.Localizer;
import app.core.TimeUtils;

import yo.app.R;
import yo.lib.mp.model.options.GeneralOptions;

public class AlarmNotificationGuide extends Guide {
	public AlarmNotificationGuide(StartupTutorials tutorials) {
		super(tutorials);
	}

	/**
	 * The Skip button, added only when isModal is true, has an empty handler, so clicking it just
	 * closes the dialog; the positive button opens this app's notification settings.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	public static AlertDialog.Builder createAlarmDialog(Activity activity, boolean isModal) {
		String txt = Localizer.translate("Alarm Clock is not able to ring.") + " " + Localizer.translate("Please, enable \"Alarm Clock\" notification");
		String title = Localizer.translate("Alarm Clock");

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setMessage(txt);
		b.setTitle(title);
		b.setIcon(R.drawable.ic_alarm_gray600_24dp);
		b.setCancelable(true);
		if (isModal) {
			b.setNegativeButton(Localizer.translate("Skip"), (dialog, which) -> ignoreClick(dialog, which));
		}
		b.setPositiveButton(Localizer.format("Open {0}", Localizer.getOptionsLabel()), (dialog, which) -> openAlarmSettings(activity, dialog, which));
		return b;
	}

	private static void openAlarmSettings(Activity activity, DialogInterface dialog, int which) {
		DeviceUtils.openAppNotificationSettings(activity);
	}

	private void onDismissed(DialogInterface dialog) {
		finish();
	}

	/**
	 * Returns false before Android Q, when no alarm is stored, or when notifications and the
	 * "alarms" channel are both on; that last case also resets the stamp to 0. Otherwise the
	 * result is true only if the stamp is not today and at least 86400000 ms (24 h) old, which a
	 * stamp of 0 always is.
	 */
	public static boolean isAlarmNotificationNeeded(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;

		if (AlarmInstance.query(context.getContentResolver(), null, null, null).size() == 0) return false;

		boolean areEnabled = DeviceUtils.areNotificationsEnabled(context);
		boolean isAlarmChannelEnabled = DeviceUtils.isNotificationChannelEnabled(context, "alarms");
		if (areEnabled && isAlarmChannelEnabled) {
			GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().setTimestamp(0L);
			return false;
		}

		long now = TimeUtils.nowGmt();
		long stamp = GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().getTimestamp();
		// False on the day the prompt was last shown.
		if (TimeUtils.isToday(stamp)) return false;

		return now - stamp >= 86400000L;
	}

	private void showDialog() {
		StartupTutorials tutorials = (StartupTutorials)this.host;
		Activity activity = tutorials.getActivityHost().getActivity();
		AlertDialog.Builder b = createAlarmDialog(activity, true);
		b.setOnDismissListener(dialog -> onDismissed(dialog));
		b.create().show();
	}

	/**
	 * The stamp is written before the dialog is shown, so later checks on the same day return
	 * false even if the dialog is never answered.
	 */
	@Override
	protected void doStart() {
		long now = TimeUtils.nowGmt();
		GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().setTimestamp(now);
		showDialog();
	}

	private static void ignoreClick(DialogInterface dialog, int which) {
		// no op
	}
}
