/*
 * Presents the advanced settings screen as a preference fragment whose switches mirror values in
 * the GeneralOptions and DebugOptions singletons. onStart calls loadSettings to copy stored values
 * into the switches and attach click handlers, and onPause calls saveSettings to write the
 * switches back and apply the options. updateEnabledState shows or hides entries based on whether
 * the license is free and on remote config flags. Two clicks end the activity with a result code
 * for the caller to act on, and one opens the blocked commenters screen.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.base.BaseActivity;
import app.host2.HostApp;
import app.debug2.Localizer;
import app.remoteconfig.RemoteConfigController;

import java.util.Objects;

import settings.BasePreferenceFragment;

import yo.app.R;
import yo.host.ui.options.comments.BlockedCommentersActivity;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;

public class AdvancedActivity extends BaseActivity {
	public AdvancedActivity() {
		// The fragment is placed into the android.R.id.content container, so this activity
		// inflates no layout of its own.
		super(HostApp.getInstance().modelLoader, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		// Only the title is set here; the preferences themselves come from the fragment returned
		// by createFragment.
		setTitle(Localizer.translate("Advanced"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new AdvancedSettingsFragment();
	}

	public static class AdvancedSettingsFragment extends BasePreferenceFragment {

		/**
		 * Copies each switch into its option, and the final YoModel.options.apply() commits them
		 * together. The keys must exist in advanced_settings, because the findPreference results
		 * are used here without null checks.
		 */
		private void saveSettings() {
			SwitchPreferenceCompat fun = (SwitchPreferenceCompat) findPreference("fun");
			GeneralOptions options = GeneralOptions.INSTANCE;
			options.getHaveFun().setEnabled(fun.isChecked());
			SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat) findPreference("exit_confirmation");
			options.setToShowExitConfirmation(exitConfirmation.isChecked());
			SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
			options.setToSkipPostSplashInterstitial(noAdsOnLaunch.isChecked());
			SwitchPreferenceCompat animateLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
			options.setToAnimatePhotoLandscapes(animateLandscapes.isChecked());
			SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
			DebugOptions.INSTANCE.setTomorrowVisible(tomorrowVisible.isChecked());
			YoModel.options.apply();
		}

		/**
		 * requireNonNull makes a missing key fail at once with a NullPointerException; send_report
		 * is the only preference that is allowed to be absent.
		 */
		private void loadSettings() {
			SwitchPreferenceCompat fun = (SwitchPreferenceCompat) findPreference("fun");
			Objects.requireNonNull(fun);
			GeneralOptions options = GeneralOptions.INSTANCE;
			fun.setChecked(options.getHaveFun().isEnabled());
			SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat) findPreference("exit_confirmation");
			Objects.requireNonNull(exitConfirmation);
			exitConfirmation.setChecked(options.getToShowExitConfirmation());
			SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
			Objects.requireNonNull(noAdsOnLaunch);
			noAdsOnLaunch.setChecked(options.getToSkipPostSplashInterstitial());
			Preference advertising = findPreference("advertising");
			Objects.requireNonNull(advertising);
			advertising.setOnPreferenceClickListener(this);
			SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
			Objects.requireNonNull(tomorrowVisible);
			tomorrowVisible.setChecked(DebugOptions.INSTANCE.isTomorrowVisible());
			SwitchPreferenceCompat animateLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
			Objects.requireNonNull(animateLandscapes);
			animateLandscapes.setChecked(options.getToAnimatePhotoLandscapes());
			// Visibility is recomputed on every start, so the screen reflects the current license
			// and remote config values each time it is shown.
			this.updateEnabledState();
			Preference sendReport = this.findPreference("send_report");
			if (sendReport != null) {
				sendReport.setOnPreferenceClickListener(this);
			}

			Preference blockedAccounts = findPreference("blocked_accounts");
			Objects.requireNonNull(blockedAccounts);
			blockedAccounts.setOnPreferenceClickListener(this);
		}

		private void updateEnabledState() {
			LicenseManager manager = YoModel.INSTANCE.getLicenseManager();
			RemoteConfigController settings = HostApp.getInstance().getSettings();
			Preference exitConfirmation = findPreference("exit_confirmation");
			Objects.requireNonNull(exitConfirmation);
			// The exit confirmation entry is shown only to free-license users.
			exitConfirmation.setVisible(manager.isFree());
			Preference noAdsOnLaunch = findPreference("no_ads_on_launch");
			Objects.requireNonNull(noAdsOnLaunch);
			// This needs both a free license and remote config allowing the post-splash
			// interstitial; for example, a paid user never sees it, whatever the config says.
			noAdsOnLaunch.setVisible(manager.isFree() && settings.shouldShowPostSplashInterstitial());
			// The entry is hidden unless the license is free and the remote support_gdpr flag is
			// true.
			findPreference("advertising").setVisible(manager.isFree() && settings.getBoolean("support_gdpr"));
			Preference tomorrowVisible = findPreference("tomorrow_visible");
			Objects.requireNonNull(tomorrowVisible);
			tomorrowVisible.setVisible(true);
			Preference animateLandscapes = findPreference("animate_photo_landscapes");
			Objects.requireNonNull(animateLandscapes);
			// This entry is shown only when the remote photo_landscape_magic_parallax flag is
			// true.
			animateLandscapes.setVisible(settings.getBoolean("photo_landscape_magic_parallax"));
			Preference blockedAccounts = findPreference("blocked_accounts");
			Objects.requireNonNull(blockedAccounts);
			blockedAccounts.setVisible(true);
		}

		@Override
		protected void initPreferences(Bundle savedInstanceState) {
			// The XML must be loaded first so that the findPreference calls below can find the
			// entries; visibility is set before the titles.
			addPreferencesFromResource(R.xml.advanced_settings);
			this.updateEnabledState();
			PreferenceScreen root = (PreferenceScreen) this.findPreference("root");
			Preference fun = this.findPreference("fun");
			fun.setTitle(Localizer.translate("I want to have fun"));
			fun.setSummary(Localizer.translate("Enable surprises"));
			this.findPreference("exit_confirmation").setTitle(Localizer.translate("Exit confirmation"));
			this.findPreference("no_ads_on_launch").setTitle(Localizer.translate("Disable ads on app launch"));
			this.findPreference("animate_photo_landscapes").setTitle(Localizer.translate("Animate photo-landscapes"));
			this.findPreference("advertising").setTitle(Localizer.translate("Advertising"));
			this.findPreference("blocked_accounts").setTitle(Localizer.translate("Blocked accounts"));
			this.findPreference("send_report").setTitle(Localizer.translate("Send report"));
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			// Keys are compared ignoring case. Result codes 5 and 8 tell the launching activity
			// which follow-up to run, and the activity finishes immediately after setting the
			// code.
			if ("send_report".equalsIgnoreCase(key)) {
				this.getActivity().setResult(5);
				this.getActivity().finish();
				return true;
			} else if ("advertising".equalsIgnoreCase(key)) {
				this.getActivity().setResult(8);
				this.getActivity().finish();
				return true;
			} else if ("blocked_accounts".equalsIgnoreCase(key)) {
				// The blocked commenters screen opens on top, so this screen stays in the back
				// stack.
				Intent intent = new Intent(this.requireActivity(), BlockedCommentersActivity.class);
				this.startActivity(intent);
				return true;
			} else {
				// Returning false for unknown keys leaves the click unhandled.
				return false;
			}
		}

		@Override
		public void onPause() {
			// Saving happens before super.onPause, so the switch values are written whenever the
			// screen leaves the foreground, including on back navigation.
			this.saveSettings();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Reloading on every start replaces the switch states with the stored option values.
			this.loadSettings();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Every change is accepted; nothing is stored here, since saveSettings reads the
			// switches later.
			return true;
		}
	}
}
