/*
 * Debug settings screen: a preference fragment whose switches and lists mirror values in
 * DebugOptions. onStart runs loadSettings, which sets the switch states, hides debug-only entries
 * in non-debug builds, and fills the geo-location monitor and minimal-hours lists. onPause runs
 * saveSettings, which writes the values back and applies the options. The location monitor choice
 * is stored right away by its change listener, not in saveSettings.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.base.BaseActivity;
import app.core.BuildConfig;
import app.host2.HostApp;
import app.debug2.Localizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import settings.BasePreferenceFragment;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;

public class DebugSettingsActivity extends BaseActivity {

	public DebugSettingsActivity() {
		super(HostApp.getInstance().modelLoader, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Localizer.translate("Debug"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new DebugSettingsFragment();
	}

	public static class DebugSettingsFragment extends BasePreferenceFragment {

		@Override
		protected void initPreferences(Bundle savedInstanceState) {
			// This inflates the preference tree that every findPreference call in this fragment
			// depends on.
			addPreferencesFromResource(R.xml.debug_settings);
			setupNoop();
		}

		private void setupNoop() {
		}

		@Override
		public void onPause() {
			// Saving before super.onPause writes the values every time the screen leaves the
			// foreground.
			saveSettings();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Loading after super.onStart refreshes the switches from DebugOptions on every start.
			loadSettings();
		}

		/**
		 * Copies each switch back into the options; note that the parallax panel flag is kept on
		 * DebugOptions.parallax rather than on INSTANCE.
		 */
		private void saveSettings() {
			SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) findPreference("nano_monitor");
			DebugOptions options = DebugOptions.INSTANCE;
			options.setNanoMonitorVisible(nanoMonitor.isChecked());
			SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
			options.setFpsCounterVisible(fpsCounter.isChecked());
			SwitchPreferenceCompat debugPanel = (SwitchPreferenceCompat) findPreference("debug_panel");
			options.setPanelVisible(debugPanel.isChecked());
			SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) findPreference("parallax_panel");
			DebugOptions.parallax.setPanelVisible(parallaxPanel.isChecked());
			SwitchPreferenceCompat debugVisibility = (SwitchPreferenceCompat) findPreference("debug_visibility");
			options.setVisibilityVisible(debugVisibility.isChecked());
			SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
			options.setLandscapesLockingDisabled(doNotLockLandscapes.isChecked());
			SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
			options.setSplashAdsDisabled(disableSplashAds.isChecked());
			// The hour count is stored only when the list exists and has a value; a value of "12"
			// is parsed to 12. The entries come from bindMinHoursToFillScreen and are always
			// digits.
			ListPreference minimalHours = (ListPreference) findPreference("minimal_hours_to_fill_screen");
			if (minimalHours != null && minimalHours.getValue() != null) {
				options.setMinHoursToFillScreen(Integer.parseInt(minimalHours.getValue()));
			}
			YoModel.options.apply();
			YoModel.options.apply();
		}

		private void loadSettings() {
			SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) findPreference("nano_monitor");
			DebugOptions options = DebugOptions.INSTANCE;
			nanoMonitor.setChecked(options.isNanoMonitorVisible());
			SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
			fpsCounter.setChecked(options.isFpsCounterVisible());
			SwitchPreferenceCompat debugPanel = (SwitchPreferenceCompat) findPreference("debug_panel");
			// In non-debug builds the switch is hidden, but its checked state is still loaded here
			// and saved in saveSettings.
			debugPanel.setVisible(BuildConfig.isDebug);
			debugPanel.setChecked(options.isPanelVisible());
			SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) findPreference("parallax_panel");
			parallaxPanel.setChecked(DebugOptions.parallax.isPanelVisible());
			SwitchPreferenceCompat debugVisibility = (SwitchPreferenceCompat) findPreference("debug_visibility");
			debugVisibility.setChecked(options.isVisibilityVisible());
			SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
			doNotLockLandscapes.setChecked(options.isLandscapesLockingDisabled());
			doNotLockLandscapes.setVisible(BuildConfig.isDebug);
			SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
			disableSplashAds.setChecked(options.isSplashAdsDisabled());
			disableSplashAds.setVisible(BuildConfig.isDebug);
			// The two lists are bound after the switches, and each decides its own visibility.
			bindLocationMonitor();
			bindMinHoursToFillScreen();
		}

		/**
		 * Fills the monitor chooser with two entries: pure Android, plus either Huawei Fused or
		 * Google Fused depending on the store.
		 */
		private void bindLocationMonitor() {
			String locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
			// With no saved id, the app default is used, so the list always has a value to select.
			if (locationServiceId == null) {
				locationServiceId = HostApp.getDefaultLocationServiceId();
			}
			CustomListPreference geoMonitor = (CustomListPreference) findPreference("geo_location_monitor");
			// The chooser is shown in debug builds or on the Huawei store, and hidden otherwise.
			if (!BuildConfig.isDebug && !YoModel.store.equals(Store.HUAWEI)) {
				geoMonitor.setVisible(false);
			} else {
				// Labels and keys are built in parallel, so index i in the entries matches index i
				// in the entry values.
				ArrayList<String> values = new ArrayList<>(Collections.singletonList("Pure Android"));
				ArrayList<String> keys = new ArrayList<>(Collections.singletonList("pure_android"));
				if (YoModel.store.equals(Store.HUAWEI)) {
					values.add("Huawei Fused");
					keys.add("huawei_fused");
				} else {
					values.add("Google Fused");
					keys.add("google_fused");
				}
				geoMonitor.setEntries(values.toArray(new String[0]));
				geoMonitor.setEntryValues(keys.toArray(new String[0]));
				geoMonitor.setDialogTitle(Localizer.translate("GeoLocation monitor"));
				geoMonitor.setValue(locationServiceId);
				// Stores the chosen id immediately and sets the summary to its label; for example,
				// picking google_fused shows Google Fused. Returning true lets the list keep the
				// new value.
				geoMonitor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String monitor = (String) newValue;
						DebugOptions.INSTANCE.setLocationServiceId(monitor);
						int index = Arrays.asList(geoMonitor.getEntryValues()).indexOf(newValue);
						if (index != -1) {
							geoMonitor.setSummary(geoMonitor.getEntries()[index]);
						}

						return true;
					}
				});
				// Sets the starting summary. If the saved id is not among the keys, for example a
				// Google id on the Huawei store, the index is -1 and the summary is left
				// unchanged.
				int index = Arrays.asList(geoMonitor.getEntryValues()).indexOf(locationServiceId);
				if (index != -1) {
					geoMonitor.setSummary(geoMonitor.getEntries()[index]);
				}
			}
		}

		private void bindMinHoursToFillScreen() {
			CustomListPreference minimalHoursToFillScreen = (CustomListPreference) findPreference("minimal_hours_to_fill_screen");
			// Release builds hide the list, so saveSettings may find a null value and skip storing
			// it.
			if (!BuildConfig.isDebug) {
				minimalHoursToFillScreen.setVisible(false);
			} else {
				// The current number is turned into a string so it can match one of the string
				// entry values.
				String key = "" + DebugOptions.INSTANCE.getMinHoursToFillScreen();
				String[] values = new String[19];

				for (int i = 0; i < 19; ++i) {
					// Builds the labels "6" through "24": i=0 gives 6 and i=18 gives 24. The same
					// array serves as both the entries and the stored values.
					values[i] = "" + (6 + i);
				}

				minimalHoursToFillScreen.setEntries(values);
				minimalHoursToFillScreen.setEntryValues(values);
				minimalHoursToFillScreen.setDialogTitle(Localizer.translate("Minimal hours to fill screen"));
				minimalHoursToFillScreen.setValue(key);
			}
		}
	}
}
