/*
 * Builds the app's main settings screen. The activity sets its title and hosts a preference
 * fragment whose rows mostly open sub-screens or hand a result code back to the caller. The
 * fragment sets titles once in initPreferences. In each onResume it binds the click listeners
 * again, works out which rows are visible from license, store, remote config and debug state, and
 * loads the parallax, full-screen and volume values. onPause writes those three values back and
 * applies the options. Results from the advanced, wallpaper and weather screens can be passed on
 * to the caller, which also closes this screen.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import java.util.Objects;

import app.base.BaseActivity;
import app.billing.Subscriptions;
import app.core.BuildConfig;
import app.debug2.Localizer;
import app.format.PressureFormatter;
import app.host2.HostApp;
import app.prompt.Log2;
import app.purchase.SubscriptionIntents;
import app.remoteconfig.RemoteConfigController;
import settings.BasePreferenceFragment;

import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {

    private static final boolean debug = BuildConfig.debug;

    /**
     * Passes the app-wide model loader and the window's content view id to BaseActivity.
     */
    public SettingsActivity() {
        super(HostApp.getInstance().modelLoader, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        String title = Localizer.translate("Options");
        // When Localizer returns the key unchanged, which this comparison treats as no
        // translation, the English title "Settings" is used instead of "Options".
        if (title.equals("Options")) {
            title = "Settings";
        }
        setTitle(title);
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BasePreferenceFragment {

        /**
         * Looked up from the root screen on the first onResume and reused on later ones.
         */
        private Preference debugPreference;

        /**
         * Accepts every change; the tracked values are read from the controls in onPause instead.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

        /**
         * Dispatches on the row key, ignoring case. Some rows end the screen with a result code
         * for the caller: 9 for download new version, 1 for full version, 10 for rate. Most others
         * open a sub-screen, usually with FLAG_ACTIVITY_CLEAR_TOP. Advanced (request 1), wallpaper
         * (3) and weather (4) are started for a result that onActivityResult handles. Any other
         * key returns false, for example the category rows registered in onResume.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if("download_new_version".equalsIgnoreCase(key)) {
                getActivity().setResult(9);
                getActivity().finish();
            }
            else if("get_full_version".equalsIgnoreCase(key)) {
                getActivity().setResult(1);
                getActivity().finish();
            }
            else if("subscriptions".equalsIgnoreCase(key)) {
                Intent intent = SubscriptionIntents.createIntent(this.getActivity(), 0);
                startActivity(intent);
            }
            else if("subscription_settings".equalsIgnoreCase(key)) {
                Intent intent = Subscriptions.createManageIntent(this.getActivity());
                startActivity(intent);
            }
            else if("units".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if("notification".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.launch(getActivity());
            }
            else if("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3);
            }
            else if("widgets".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WidgetSettingsActivity.class);
                startActivity(intent);
            }
            else if("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if("about".equalsIgnoreCase(key)) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            else if("rate".equalsIgnoreCase(key)) {
                getActivity().setResult(10);
                getActivity().finish();
            }
            else if("advanced".equalsIgnoreCase(key)) {
                Intent i = new Intent(getActivity(), AdvancedActivity.class);
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 1);
            }
            else if("weather".equalsIgnoreCase(key)) {
                Intent i = new Intent(getActivity(), WeatherSettingsActivity.class);
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 4);
            }
            else {
                return false;
            }
            return true;
        }

        /**
         * Runs once: inflates the settings XML, makes the first visibility pass and sets
         * translated titles and summaries. Click listeners are set in onResume instead.
         * setIconSpaceReserved(false) drops the empty icon column on rows that have no icon.
         */
        @Override
        protected void initPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.settings);
            // Also called on each onResume, so visibility driven by remote config or license
            // changes while the screen is away is worked out again.
            updatePreferenceVisibility();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference preference = null;
            Preference category = null;

            preference = findPreference("download_new_version");
            preference.setTitle(Localizer.translate("Download new version!"));
            preference.setSummary(Localizer.translate("You need to update YoWindow"));

            preference = findPreference("get_full_version");
            preference.setTitle(Localizer.translate("Get Full Version"));
            // Joins two translated phrases, for example "No ads. Remove limitations." in English,
            // and passes the joined text through translate once more.
            preference.setSummary(Localizer.translate(Localizer.translate("No ads") + ". " + Localizer.translate("Remove limitations") + "."));

            preference = findPreference("units");
            preference.setTitle(Localizer.translate("Units"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("notification");
            preference.setTitle(Localizer.translate("Notifications"));
            preference.setSummary(Localizer.translate("Temperature in Status Bar"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("alarm_clock");
            preference.setTitle(Localizer.translate("Alarm Clock"));
            preference.setSummary(Localizer.translate("Wake up with YoWindow"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("sound");
            preference.setIconSpaceReserved(false);
            category = findPreference("sound_category");
            // Fails with a NullPointerException if the XML has no sound category.
            Objects.requireNonNull(category);
            category.setTitle(Localizer.translate("Sound"));

            preference = findPreference("view");
            preference.setTitle(Localizer.translate("View"));

            preference = findPreference("parallax_effect");
            preference.setTitle(Localizer.translate("Parallax effect"));
            preference.setSummary(Localizer.translate("An illusion of 3D space when you tilt the device"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("full_screen");
            if(preference != null) {
                preference.setTitle(Localizer.translate("Full Screen"));
            }
            preference.setIconSpaceReserved(false);

            preference = findPreference("wallpaper");
            // The title is "Android " plus the translated word, for example "Android Wallpaper".
            preference.setTitle("Android " + Localizer.translate("Wallpaper"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("more");
            preference.setTitle(Localizer.translate("More"));

            preference = findPreference("advanced");
            preference.setTitle(Localizer.translate("Advanced"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("about");
            preference.setTitle(Localizer.translate("About"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("rate");
            preference.setTitle(Localizer.translate("Rate YoWindow"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("widgets");
            preference.setTitle(Localizer.translate("Widgets"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("weather");
            preference.setTitle(Localizer.translate("Weather"));
            preference.setIconSpaceReserved(false);

            preference = findPreference("subscription_settings");
            preference.setTitle(Localizer.translate("Subscription"));
            preference.setIconSpaceReserved(false);
        }

        /**
         * Runs on every return to the screen, so listeners, visibility, the units summary and the
         * general options are set again each time.
         */
        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference preference;
            findPreference("download_new_version").setOnPreferenceClickListener(this);
            findPreference("get_full_version").setOnPreferenceClickListener(this);
            findPreference("subscriptions").setOnPreferenceClickListener(this);
            findPreference("subscription_settings").setOnPreferenceClickListener(this);
            updatePreferenceVisibility();
            findPreference("units").setOnPreferenceClickListener(this);
            // The summary is built again on each resume, so a change made in the units screen
            // shows on return.
            findPreference("units").setSummary(PressureFormatter.formatPressureSummary());
            findPreference("notification").setOnPreferenceClickListener(this);
            preference = findPreference("alarm_clock");
            if(preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            findPreference("full_screen");

            preference = findPreference("wallpaper");
            if(preference != null) {
                // Hidden for the Amazon store; for other stores the row gets the click listener.
                if(YoModel.store == Store.AMAZON) {
                    preference.setVisible(false);
                }
                else {
                    preference.setOnPreferenceClickListener(this);
                }
            }

            preference = findPreference("advanced");
            preference.setOnPreferenceClickListener(this);

            // debug section
            if(debugPreference == null) {
                // Found once through root and kept in the field; later resumes skip the lookup.
                debugPreference = root.findPreference("debug");
                debugPreference.setIconSpaceReserved(false);
            }
            preference = debugPreference;
            preference.setOnPreferenceClickListener(this);
            // The debug row is shown only while debug mode is on, and this is checked again on
            // each resume.
            boolean isDebugMode = DebugOptions.INSTANCE.isDebugMode();
            preference.setVisible(isDebugMode);

            // Category rows also get this listener, but their keys match no branch, so
            // onPreferenceClick returns false for them.
            String[] categoryKeys = new String[] {"more", "view", "android"};
            for(String categoryKey : categoryKeys) {
                preference = (PreferenceCategory) findPreference(categoryKey);
                preference.setOnPreferenceClickListener(this);
                preference.setIconSpaceReserved(false);
            }

            preference = findPreference("about");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("rate");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("widgets");
            if(preference != null) {
                // The widgets row follows the same store rule as the wallpaper row.
                if(YoModel.store == Store.AMAZON) {
                    preference.setVisible(false);
                }
                else {
                    preference.setOnPreferenceClickListener(this);
                }
            }

            preference = findPreference("weather");
            preference.setOnPreferenceClickListener(this);

            // Reloads the switches and the volume from the stored options on every resume, so
            // values changed elsewhere show here.
            loadGeneralOptions();
        }

        /**
         * Ignores results until the hosting BaseActivity reports it is ready. After that it passes
         * certain results to this screen's caller and finishes: from advanced (1), codes 5 and 8
         * pass through unchanged; from wallpaper (3), code 7 passes through; from weather (4),
         * code 1 becomes 11. Any other pair leaves the screen open; for example, advanced
         * returning 6 does nothing.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
           if(!((BaseActivity)getActivity()).isReady()) {
               return;
           }
            switch (requestCode) {
                case 1:
                    if (resultCode == 5 || resultCode == 8) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
                case 3: {
                    if (resultCode == 7) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
                }
                case 4: {
                    if (resultCode == 1) {
                        getActivity().setResult(11);
                        getActivity().finish();
                    }
                    break;
                }
            }
        }

        /**
         * Fills the parallax and full-screen switches and the volume slider from GeneralOptions
         * and SoundOptions. full_screen may be absent and is then skipped.
         */
        private void loadGeneralOptions() {
            TwoStatePreference tcp;

            tcp = (SwitchPreferenceCompat)findPreference("parallax_effect");
            tcp.setChecked(GeneralOptions.INSTANCE.getParallax().isEnabled());
            tcp = (SwitchPreferenceCompat)findPreference("full_screen");
            if (tcp != null) {
                tcp.setChecked( GeneralOptions.INSTANCE.isImmersiveMode());
            }

            SoundPreference volumePreference = (SoundPreference)findPreference("sound");
            // Stored volume is a fraction from 0 to 1; the preference uses 0 to 100. For example,
            // 0.35 becomes 35. Rounded, as 0.53f * 100 is a little under 53.
            volumePreference.setProgress(Math.round(SoundOptions.INSTANCE.getVolume() * 100));
        }

        /**
         * Sets the rows driven by remote config and license. "download_new_version" is hidden
         * unless remote config reports the app as outdated and the store is not Huawei: outdated
         * on Google Play shows it, outdated on Huawei hides it. "get_full_version" shows for a
         * free license unless the license is subscription-powered, in which case "subscriptions"
         * shows instead. "subscription_settings" is always hidden here.
         */
        private void updatePreferenceVisibility() {
            Preference preference;
            preference = findPreference("download_new_version");
            Objects.requireNonNull(preference);
            RemoteConfigController settings = HostApp.getInstance().getSettings();
            Log2.info("SettingsActivity.updatePreferenceVisibility(), remoteConfig.isNewReleaseAvailable()=" + settings.isOutdated() + ", release_version_code=" + settings.getReleaseVersionCode());
            if(!settings.isOutdated() || YoModel.store == Store.HUAWEI) {
                preference.setVisible(false);
            }
            preference = findPreference("get_full_version");
            Objects.requireNonNull(preference);
            preference.setVisible(YoModel.INSTANCE.getLicenseManager().isFree());
            Subscriptions.isEnabled();
            boolean subscriptionUsedAsFeature = YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered();
            boolean beta = BuildConfig.beta;
            if (subscriptionUsedAsFeature) {
                preference.setVisible(false);
            }
            preference = findPreference("subscriptions");
            Objects.requireNonNull(preference);
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(subscriptionUsedAsFeature);
            preference = findPreference("subscription_settings");
            Objects.requireNonNull(preference);
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(false);
        }

        /**
         * Runs after super.onPause. Within this fragment, this is the only place the parallax,
         * full-screen and volume values are saved.
         */
        @Override
        public void onPause() {
            super.onPause();
            applyGeneralOptions();
        }

        /**
         * Copies the parallax and full-screen switches and the volume slider back into the
         * options, then applies all options at once through YoModel.options.apply().
         */
        private void applyGeneralOptions() {
            TwoStatePreference tcp;

            tcp = (SwitchPreferenceCompat)findPreference("parallax_effect");
            GeneralOptions options = GeneralOptions.INSTANCE;
            options.getParallax().setEnabled(tcp.isChecked());

            tcp = (SwitchPreferenceCompat)findPreference("full_screen");
            if(tcp!=null) {
                GeneralOptions.INSTANCE.setImmersiveMode(tcp.isChecked());
            }
            SoundPreference volumePreference = (SoundPreference)findPreference("sound");
            // The slider's 0 to 100 progress becomes a fraction from 0 to 1; for example, 35
            // becomes 0.35.
            SoundOptions.INSTANCE.setVolume(volumePreference.getProgress() / 100f);
            // Called only after the slider's value has been read into SoundOptions.
            volumePreference.releaseSound();
            YoModel.options.apply();
        }
    }
}
