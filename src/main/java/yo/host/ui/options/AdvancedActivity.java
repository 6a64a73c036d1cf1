package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import base.BaseActivity;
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
		super(HostApp.getInstance().theme, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Localizer.translate("Advanced"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new AdvancedSettingsFragment();
	}

	public static class AdvancedSettingsFragment extends BasePreferenceFragment {

		/**
		 * Runs from onPause, so switch states are written back and applied each time the screen
		 * leaves the foreground, without waiting for a save action.
		 */
		private void saveSettings() {
			SwitchPreferenceCompat fun = (SwitchPreferenceCompat) d("fun");
			GeneralOptions options = GeneralOptions.INSTANCE;
			options.getHaveFun().setEnabled(fun.J0());
			SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat) d("exit_confirmation");
			options.setToShowExitConfirmation(exitConfirmation.J0());
			SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) d("no_ads_on_launch");
			options.setToSkipPostSplashInterstitial(noAdsOnLaunch.J0());
			SwitchPreferenceCompat animateLandscapes = (SwitchPreferenceCompat) d("animate_photo_landscapes");
			options.setToAnimatePhotoLandscapes(animateLandscapes.J0());
			SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) d("tomorrow_visible");
			DebugOptions.INSTANCE.setTomorrowVisible(tomorrowVisible.J0());
			// Commits every option set above in one apply call.
			YoModel.options.apply();
		}

		private void loadSettings() {
			SwitchPreferenceCompat fun = (SwitchPreferenceCompat) d("fun");
			Objects.requireNonNull(fun);
			GeneralOptions options = GeneralOptions.INSTANCE;
			fun.K0(options.getHaveFun().isEnabled());
			SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat) d("exit_confirmation");
			Objects.requireNonNull(exitConfirmation);
			exitConfirmation.K0(options.getToShowExitConfirmation());
			SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) d("no_ads_on_launch");
			Objects.requireNonNull(noAdsOnLaunch);
			noAdsOnLaunch.K0(options.getToSkipPostSplashInterstitial());
			Preference advertising = d("advertising");
			Objects.requireNonNull(advertising);
			advertising.x0(this);
			SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) d("tomorrow_visible");
			Objects.requireNonNull(tomorrowVisible);
			tomorrowVisible.K0(DebugOptions.INSTANCE.isTomorrowVisible());
			SwitchPreferenceCompat animateLandscapes = (SwitchPreferenceCompat) d("animate_photo_landscapes");
			Objects.requireNonNull(animateLandscapes);
			animateLandscapes.K0(options.getToAnimatePhotoLandscapes());
			// Enabled states are refreshed on every start, so license or remote config changes
			// made elsewhere show up after returning to this screen.
			this.updateEnabledState();
			// send_report is the only preference checked for null rather than required.
			Preference sendReport = this.d("send_report");
			if (sendReport != null) {
				sendReport.x0(this);
			}

			Preference blockedAccounts = d("blocked_accounts");
			Objects.requireNonNull(blockedAccounts);
			blockedAccounts.x0(this);
		}

		private void updateEnabledState() {
			LicenseManager manager = YoModel.INSTANCE.getLicenseManager();
			RemoteConfigController settings = HostApp.getInstance().getSettings();
			Preference exitConfirmation = d("exit_confirmation");
			Objects.requireNonNull(exitConfirmation);
			// Exit confirmation can be changed only on the free license.
			exitConfirmation.D0(manager.isFree());
			Preference noAdsOnLaunch = d("no_ads_on_launch");
			Objects.requireNonNull(noAdsOnLaunch);
			// Both conditions must hold: a free license and remote config allowing the post-splash
			// interstitial.
			noAdsOnLaunch.D0(manager.isFree() && settings.shouldShowPostSplashInterstitial());
			// Advertising settings need a free license and the support_gdpr remote flag.
			d("advertising").D0(manager.isFree() && settings.getBoolean("support_gdpr"));
			Preference tomorrowVisible = d("tomorrow_visible");
			Objects.requireNonNull(tomorrowVisible);
			tomorrowVisible.D0(true);
			Preference animateLandscapes = d("animate_photo_landscapes");
			Objects.requireNonNull(animateLandscapes);
			animateLandscapes.D0(settings.getBoolean("photo_landscape_magic_parallax"));
			Preference blockedAccounts = d("blocked_accounts");
			Objects.requireNonNull(blockedAccounts);
			blockedAccounts.D0(true);
		}

		@Override
		protected void initPreferences(Bundle savedInstanceState) {
			m(R.xml.advanced_settings);
			// Called here and again in loadSettings, so enabled states are set before the first
			// bind as well.
			this.updateEnabledState();
			PreferenceScreen root = (PreferenceScreen) this.d("root");
			Preference fun = this.d("fun");
			fun.C0(Localizer.translate("I want to have fun"));
			fun.z0(Localizer.translate("Enable surprises"));
			this.d("exit_confirmation").C0(Localizer.translate("Exit confirmation"));
			this.d("no_ads_on_launch").C0(Localizer.translate("Disable ads on app launch"));
			this.d("animate_photo_landscapes").C0(Localizer.translate("Animate photo-landscapes"));
			this.d("advertising").C0(Localizer.translate("Advertising"));
			this.d("blocked_accounts").C0(Localizer.translate("Blocked accounts"));
			this.d("send_report").C0(Localizer.translate("Send report"));
		}

		/**
		 * Result codes 5 (send report) and 8 (advertising) are returned to the calling activity,
		 * which acts on them after this screen finishes.
		 */
		@Override
		public boolean h(Preference preference) {
			String key = preference.o();
			if ("send_report".equalsIgnoreCase(key)) {
				this.getActivity().setResult(5);
				this.getActivity().finish();
				return true;
			} else if ("advertising".equalsIgnoreCase(key)) {
				this.getActivity().setResult(8);
				this.getActivity().finish();
				return true;
			} else if ("blocked_accounts".equalsIgnoreCase(key)) {
				Intent intent = new Intent(this.requireActivity(), BlockedCommentersActivity.class);
				this.startActivity(intent);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPause() {
			this.saveSettings();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			this.loadSettings();
		}

		/**
		 * Every change is accepted; values are persisted from onPause, not here.
		 */
		@Override
		public boolean g(Preference preference, Object newValue) {
			return true;
		}
	}
}
