/*
 * Logs analytics about how the app was opened and about the user's setup at launch. trackReferrer
 * takes the referrer from the intent and logs external_link_visit with source web for http and
 * https links, or Google app for that package's android-app links. trackLaunchStats reads the
 * location manager, landscape manager, options and alarm registry and logs one event per setting,
 * with the provider and station events depending on the home location being known. It also sets
 * the landscape analytics parameter, folding photo landscape ids into two keys.
 */
package app.main;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.check.Assertions;
import app.core.AnalyticsFacade;
import app.core.CrashReporter;
import app.host2.HostApp;
import app.wallpaper.AlarmRegistry;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.SoundOptions;

public class ExternalLinkTracker {
	private final MainFragment host;

	public ExternalLinkTracker(MainFragment host) {
		this.host = host;
	}

	/**
	 * EXTRA_REFERRER is preferred, EXTRA_REFERRER_NAME is parsed only when it is absent, and null
	 * comes back when neither extra is set.
	 */
	private Uri getReferrer(Intent intent) {
		Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrer != null) {
			return referrer;
		}
		String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		if (referrerName != null) {
			try {
				return Uri.parse(referrerName);
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	public void trackReferrer(Intent intent) {
		Uri referrerUri = getReferrer(intent);
		if (referrerUri == null) return;
		// A relative referrer has no scheme and is ignored; schemes other than http, https and
		// android-app log nothing.
		String scheme = referrerUri.getScheme();
		if (scheme == null) return;
		if (scheme.equals("http")
			|| scheme.equals("https")) {
			Map<String, String> eventParams;
			eventParams = new HashMap<>();
			eventParams.put("source", "web");
			AnalyticsFacade.logEvent("external_link_visit", eventParams);
		} else if (scheme.equals("android-app")) {
			// Only the Google app package logs a visit; a referrer that AndroidAppUri rejects is
			// recorded with its url as a crash key.
			try {
				AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(referrerUri);
				String packageName = androidAppUri.getPackageName();
				Map<String, String> eventParams;
				if ("com.google.android.googlequicksearchbox".equals(packageName)) {
					eventParams = new HashMap<>();
					eventParams.put("source", "Google app");
					AnalyticsFacade.logEvent("external_link_visit", eventParams);
				} else if ("com.google.appcrawler".equals(packageName)) {
				}
			} catch (IllegalArgumentException | IllegalStateException e) {
				CrashReporter.setStringKey("url", referrerUri.toString());
				CrashReporter.recordException(e);
			}
		}
	}

	public void reset() {
	}

	public void trackLaunchStats() {
		LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
		Map<String, String> eventParams;
		boolean isGeoLocationEnabled = locationManager.isGeoLocationEnabled();
		eventParams = new HashMap<>();
		eventParams.put("value", Boolean.toString(isGeoLocationEnabled));
		AnalyticsFacade.logEvent("geo_location", eventParams);

		// Provider and station events use the resolved home location and are logged only when its
		// LocationInfo is found.
		String locationId = locationManager.resolveHomeId();
		LocationInfo info = LocationInfoCollection.get(locationId);
		if (info != null) {
			String providerId;

			//current weather provider
			providerId = locationManager.findSelectedProviderId(locationId, "current");
			eventParams = new HashMap<>();
			eventParams.put("providerId", providerId);
			AnalyticsFacade.logEvent("current_provider", eventParams);
			//forecast weather provider
			providerId = locationManager.findSelectedProviderId(locationId, "forecast");
			eventParams = new HashMap<>();
			eventParams.put("providerId", providerId);
			AnalyticsFacade.logEvent("forecast_provider", eventParams);

			if (info.getStationInfo() != null) {
				eventParams = null;
				AnalyticsFacade.logEvent("weather_station_selected", eventParams);
			}

			eventParams = new HashMap<>();
			eventParams.put("value", Boolean.toString(GeneralOptions.INSTANCE.getWasAnyLandscapeSelected()));
			AnalyticsFacade.logEvent("was_landscape_selected", eventParams);
		}

		String landscapeId = YoModel.INSTANCE.getLandscapeManager().findLandscapeIdForLocationId("#home");
		String landscapeKey = landscapeId;

		// Example: an id outside NativeLandscapeIds that contains landscape.example becomes
		// picture_repkasoft and any other such id becomes picture, while native ids, #random and
		// the empty id are reported as they are.
		boolean fromPhotoRepo = landscapeKey.contains("landscape.example");

		boolean photoOrUnknown = Arrays.asList(NativeLandscapeIds.IDS).indexOf(landscapeId) == -1
			&& !"#random".equals(landscapeId)
			&& !Assertions.isEqual(landscapeId, "");

		if (photoOrUnknown) {
			if (fromPhotoRepo) {
				landscapeKey = "picture_repkasoft";
			} else {
				landscapeKey = "picture";
			}
		}

		// These events need more than 30 activity sessions, while the landscape parameter below is
		// set on every launch.
		if (GeneralSettings.getActivitySessionCount() > 30) {
			eventParams = new HashMap<String, String>();
			eventParams.put("id", landscapeKey);
			AnalyticsFacade.logEvent("landscapes_30_launches", eventParams);

			if (photoOrUnknown && fromPhotoRepo) {
				eventParams = new HashMap<String, String>();
				eventParams.put("locationId", locationId);
				eventParams.put("landscapeId", landscapeId);
				AnalyticsFacade.logEvent("repkasoft_landscapes_30_launches", eventParams);
			}

		}

		AnalyticsFacade.setParameter("landscape", landscapeKey);

		boolean soundOn = SoundOptions.INSTANCE.getVolume() > 0;
		eventParams = new HashMap<>();
		eventParams.put("on", Boolean.toString(soundOn));
		AnalyticsFacade.logEvent("sound_on", eventParams);

		boolean alarmEnabled = false;
		AlarmRegistry registry = AlarmRegistry.INSTANCE;
		Map<String, AlarmRegistry.AlarmEntry> alarms = registry.getAlarms();
		// Alarm counts as enabled once any registered entry is enabled; the loop stops at the
		// first one.
		for (String id : alarms.keySet()) {
			AlarmRegistry.AlarmEntry entry = alarms.get(id);
			if (entry.isEnabled()) {
				alarmEnabled = true;
				break;
			}
		}

		eventParams = new HashMap<>();
		eventParams.put("enabled", Boolean.toString(alarmEnabled));
		AnalyticsFacade.logEvent("alarm_clock_enabled", eventParams);
	}
}
