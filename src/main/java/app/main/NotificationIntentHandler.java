/*
 * Acts on an intent opened from a notification, for the host MainFragment. After logging the
 * notification id it takes the first matching action: an update dialog when the versionCode extra
 * exceeds the installed version code, an open dialog when a landscape extra is present, or a
 * guide, sale dialog or url view chosen by the notification id. The host must be attached, since
 * detach clears it.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import app.check.Assertions;
import app.compat.DeviceUtils;
import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.guides.PelsaLixGuide;
import app.guides.PhotoLandscapeGuide;
import app.guides.SaleDialogController;
import app.guides.StartupTutorials;
import app.host2.HostApp;
import app.prompt.Log2;

/**
 * See {@link NotificationKeys} for details
 */
public class NotificationIntentHandler {
	private static String photoLandscapeAction = "photoLandscape";
	private static String easterEggAction = "easterPelsaLix";
	private static String saleAction = "sale";
	private static String urlAction = "url";
	private MainFragment host;

	public NotificationIntentHandler(MainFragment host) {
		this.host = host;
	}

	public void detach() {
		this.host = null;
	}

	public void handleIntent(Intent intent) {
		String title = intent.getStringExtra(NotificationKeys.TITLE_KEY);
		String message = intent.getStringExtra(NotificationKeys.MESSAGE_KEY);
		String notificationId = intent.getStringExtra(NotificationKeys.ID_KEY);
		Map<String, String> params = new HashMap<>();
		params.put("id", notificationId);
		AnalyticsFacade.logEvent("notifications", params);
		// -1 means no version requirement; a missing or non-numeric versionCode makes parseInt
		// throw NumberFormatException, which is logged and leaves -1.
		int requiredVersionCode = -1;
		String versionCodeString = intent.getStringExtra("versionCode");
		try {
			requiredVersionCode = Integer.parseInt(versionCodeString);
		} catch (NumberFormatException e) {
			Log2.exception(e);
		}
		// Example: versionCode 120 with installed code 115 shows the update dialog and stops; with
		// installed code 120 handling goes on.
		boolean updateRequired = requiredVersionCode != -1 && DeviceUtils.getVersionCode(host.getActivity()) < requiredVersionCode;
		StartupTutorials tutorials = host.getAppWindow().getStartupTutorials();
		if (updateRequired) {
			tutorials.showUpdateDialog(title);
			return;
		}

		String landscapeId = intent.getStringExtra("landscape");
		if (landscapeId != null) {
			tutorials.showOpenDialog(title, message, landscapeId);
			return;
		}

		if (notificationId != null) {
			if (Assertions.isEqual(notificationId, photoLandscapeAction)) {
				PhotoLandscapeGuide guide = new PhotoLandscapeGuide(tutorials);
				guide.setLaunchOnStart(true);
				guide.launch();
				return;
			} else if (Assertions.isEqual(notificationId, saleAction)) {
				// This branch returns even when no sale is available, so nothing else runs for
				// that id.
				if (HostApp.getInstance().getFreeModel().isSaleAvailable()) {
					SaleDialogController guide = new SaleDialogController(tutorials);
					guide.setLaunchOnStart(true);
					guide.launch();
				}
				return;
			} else if (Assertions.isEqual(notificationId, easterEggAction)) {
				PelsaLixGuide guide = new PelsaLixGuide(tutorials);
				guide.setLaunchOnStart(true);
				guide.launch();
				return;
			} else if (Assertions.isEqual(notificationId, urlAction)) {
				String url = intent.getStringExtra("url");
				if (url == null) return;
				Activity activity = host.getActivity();
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// A url with no handling activity shows a translated Error toast, and any other
				// failure is only logged.
				try {
					activity.startActivity(intent2);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log2.exception(e);
				}
			}
		}
	}
}
