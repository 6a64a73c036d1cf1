/*
 * Shows the notification settings screen. The activity only hosts a preference fragment that
 * copies NotificationOptions into switches and a theme list, and writes them back. The fragment
 * sets titles and removes version-specific rows once, in initPreferences. On each onStart it
 * reloads the stored values, which also hides every alert row, and then refreshPermissionState
 * shows alerts again and disables controls for notifications or channels the system has turned
 * off. Each switch click, each theme change and onPause call saveSettings, which copies the
 * controls into NotificationOptions and ends with YoModel.options.apply().
 */
package yo.host.ui.options;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.base.BaseActivity;
import app.compat.DeviceUtils;
import app.debug2.Localizer;
import app.host2.HostApp;
import app.wallpaper.NotificationOptions;
import kotlin.Unit;

import settings.BasePreferenceFragment;

import java.util.HashMap;
import java.util.Map;

import yo.lib.mp.model.YoModel;

/**
 * Hosts NotificationSettingsFragment. doCreate is empty, so the screen title is set by the
 * fragment in onStart.
 */
public class NotificationSettingsActivity extends BaseActivity {

    /**
     * Passes the app-wide model loader and the window's content view id to BaseActivity.
     */
    public NotificationSettingsActivity() {
        super(HostApp.getInstance().modelLoader, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    /**
     * Each control here is looked up by its key from the notification_settings XML resource, and
     * this fragment is registered as the click and change listener of those controls.
     */
    public static class NotificationSettingsFragment extends BasePreferenceFragment {

        /**
         * Maps a notification channel id to the key of the switch it governs; each switch also has
         * a warning row keyed "alert_" plus that key, e.g. channel "warnings" goes to switch
         * "umbrella" and row "alert_umbrella". The values double as the list of channel-gated
         * switches in refreshPermissionState.
         */
        private final Map<String, String> alertKeyMap = new HashMap<>();
        /**
         * True below Android 10 (API 29). The "view" category and the theme list are shown only
         * then, so on API 28 they appear and on API 29 they are hidden.
         */
        private boolean legacyNotificationApi = false;

        public NotificationSettingsFragment() {
            alertKeyMap.put("landscapes", "enable_landscape_notification");
            alertKeyMap.put("temperature_notification", "temperature_leap");
            alertKeyMap.put("warnings", "umbrella");
            alertKeyMap.put("prima", "show");
            legacyNotificationApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        }

        /**
         * Opens the system notification settings for this app; used as the tap action of the
         * "notifications_disabled" row.
         */
        private Unit openAppNotificationSettings() {
            DeviceUtils.openAppNotificationSettings(this.getActivity());
            return null;
        }

        /**
         * Opens the system settings page of one notification channel; the id is one of
         * alertKeyMap's keys.
         */
        private Unit openChannelSettings(String id) {
            DeviceUtils.openChannelSettings(this.getActivity(), id);
            return null;
        }

        /**
         * Runs once to build the screen: inflates the XML, sets translated titles and summaries,
         * and removes or hides rows that do not apply to the running Android version. Stored
         * values are not loaded here but in onStart.
         */
        @Override
        protected void initPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.notification_settings);
            // Runs before the titles are set. onStart runs it again after loadSettingsValues,
            // which first hides the alert rows, so the alert state seen on screen is the one from
            // onStart.
            refreshPermissionState();
            Preference preference;
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            preference = findPreference("show");
            preference.setTitle(Localizer.translate("Ongoing notification"));
            // The summary is set only on Android 8.0 (API 26) and later, where the separate
            // status-bar temperature switch below is removed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                preference.setSummary(Localizer.translate("Temperature in Status Bar"));
            }

            preference = findPreference("show_forecast");
            preference.setTitle(Localizer.translate("Weather forecast"));
            // Free-license users still see the forecast switch, only with a full-version note as
            // its summary.
            if (YoModel.INSTANCE.getLicenseManager().isFree()) {
                preference.setSummary(Localizer.translate("Available in Full Version"));
            }

            preference = findPreference("show_on_lock_screen");
            preference.setTitle(Localizer.translate("Show on Lock Screen"));
            // Removed below Android 5.0 (API 21); later lookups of this key return null and are
            // skipped by the null checks.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(preference);
            }

            preference = findPreference("show_temperature_in_status_bar");
            preference.setTitle(Localizer.translate("Temperature in Status Bar"));
            preference.setSummary(Localizer.translate("Show temperature for \"Home\" location"));
            // Kept only on API 16 to 25: removed below Jelly Bean and from Oreo on. It is removed
            // from its own parent group; afterwards loadSettingsValues, saveSettings and
            // setSubOptionsEnabled get null for this key and skip it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PreferenceGroup preferenceCategory = preference.getParent();
                preferenceCategory.removePreference(preference);
            }

            preference = findPreference("warnings");
            preference.setTitle(Localizer.translate("Warnings"));
            preference = findPreference("umbrella");
            preference.setTitle(Localizer.translate("Umbrella reminder"));
            preference.setSummary(Localizer.translate("Rain warning in the morning"));
            preference = findPreference("temperature_leap");
            preference.setTitle(Localizer.translate("Sudden warming or cooling"));
            preference = findPreference("enable_landscape_notification");
            preference.setTitle(Localizer.translate("New landscapes added"));
            Preference categoryView = findPreference("view");
            categoryView.setTitle(Localizer.translate("View"));
            // Shown only below Android 10; see legacyNotificationApi.
            categoryView.setVisible(legacyNotificationApi);
            setupThemePreference();
        }

        /**
         * Labels the theme list and gives it three translated entries, in the order Default, Day,
         * Night. Like the View category, it is hidden from Android 10 on.
         */
        private void setupThemePreference() {
            ListPreference themePreference = (ListPreference) findPreference("theme");
            themePreference.setTitle(Localizer.translate("Theme"));
            themePreference.setEntries(getThemeEntries());
            themePreference.setDialogTitle(Localizer.translate("Theme"));
            // The default applies only while no value is stored. The actual value is set from
            // NotificationOptions.theme in loadSettingsValues on each onStart.
            themePreference.setDefaultValue(NotificationOptions.theme);
            themePreference.setVisible(legacyNotificationApi);
        }

        private CharSequence[] getThemeEntries() {
            return new CharSequence[] {
                    Localizer.translate("Default"),
                    Localizer.translate("Day"),
                    Localizer.translate("Night")};
        }

        @Override
        public void onPause() {
            // Saved before super.onPause, so the last state of every control reaches
            // NotificationOptions when the screen is left.
            saveSettings();
            super.onPause();
        }

        /**
         * Brings the screen in line with the system's notification state. If notifications are off
         * for the whole app, it shows the "notifications_disabled" row, disables every mapped
         * switch and the sub-options, and stops. Otherwise it checks each channel. A disabled
         * channel shows its "alert_" row, which opens that channel when tapped, and disables its
         * switch. For example, with channel "landscapes" off,
         * "alert_enable_landscape_notification" is shown and "enable_landscape_notification" is
         * greyed. HashMap order is unspecified, but only one entry touches the sub-options, so the
         * order does not change the result.
         */
        private void refreshPermissionState() {
            boolean isNotificationsEnabled = DeviceUtils.areNotificationsEnabled(getActivity());
            AlertPreference disabledPreference = (AlertPreference)findPreference("notifications_disabled");
            disabledPreference.setVisible(!isNotificationsEnabled);
            if (!isNotificationsEnabled) {
                // The tap action is attached only while notifications are disabled, so whenever
                // the row is visible it has one.
                disabledPreference.onClick = () -> openAppNotificationSettings();
            }
            for (String preferenceKey : alertKeyMap.values()) {
                findPreference(preferenceKey).setEnabled(isNotificationsEnabled);
            }
            // Sub-options follow the global state here. When notifications are on, the state of
            // the "prima" channel in the loop below overrides this.
            setSubOptionsEnabled(isNotificationsEnabled);
            if (!isNotificationsEnabled) {
                return;
            }
            for (String channelId : alertKeyMap.keySet()) {
                boolean isChannelEnabled = DeviceUtils.isNotificationChannelEnabled(getActivity(), channelId);
                final String preferenceKey = alertKeyMap.get(channelId);
                AlertPreference alertPreference = (AlertPreference) findPreference("alert_"+ preferenceKey);
                alertPreference.setVisible(!isChannelEnabled);
                if(!isChannelEnabled) {
                    alertPreference.onClick = () -> openChannelSettings(channelId);
                }
                findPreference(preferenceKey).setEnabled(isChannelEnabled);
                // Channel "prima" maps to "show", so that channel also gates the lock screen,
                // forecast and status-bar temperature switches.
                if(preferenceKey.equals("show")) {
                    setSubOptionsEnabled(isChannelEnabled);
                }
            }
        }

        /**
         * Copies stored NotificationOptions values into the controls and registers this fragment
         * as their listener. It first hides every alert row and sets its text, so
         * refreshPermissionState must run after it to show the rows that apply. The null checks
         * cover switches removed in initPreferences for the running Android version.
         */
        private void loadSettingsValues() {
            AlertPreference disabledPreference = (AlertPreference)findPreference("notifications_disabled");
            disabledPreference.setVisible(false);
            disabledPreference.setText(Localizer.translate("Notifications disabled"));
            for (String preferenceKey : alertKeyMap.values()) {
                AlertPreference alertPreference = (AlertPreference) findPreference("alert_"+ preferenceKey);
                alertPreference.setVisible(false);
                alertPreference.setText(Localizer.translate("Notification disabled"));
            }
            SwitchPreferenceCompat enablePreference = (SwitchPreferenceCompat)findPreference("show");
            enablePreference.setChecked(NotificationOptions.isOngoingEnabled());
            enablePreference.setOnPreferenceClickListener(this);
            SwitchPreferenceCompat lockscreenPreference = (SwitchPreferenceCompat)findPreference("show_on_lock_screen");
            if(lockscreenPreference != null) {
                lockscreenPreference.setChecked(NotificationOptions.isShowOnLockScreen());
                lockscreenPreference.setOnPreferenceClickListener(this);
            }
            SwitchPreferenceCompat temperaturePreference = (SwitchPreferenceCompat)findPreference("show_temperature_in_status_bar");
            if(temperaturePreference != null) {
                temperaturePreference.setChecked(NotificationOptions.statusBarTemperature.isEnabled());
                temperaturePreference.setOnPreferenceClickListener(this);
            }
            SwitchPreferenceCompat forecastPreference = (SwitchPreferenceCompat)findPreference("show_forecast");
            if(forecastPreference != null) {
                forecastPreference.setChecked(NotificationOptions.isShowForecast());
                forecastPreference.setOnPreferenceClickListener(this);
            }
            SwitchPreferenceCompat umbrellaPreference = (SwitchPreferenceCompat)findPreference("umbrella");
            if(umbrellaPreference != null) {
                umbrellaPreference.setChecked(NotificationOptions.umbrella.isEnabled());
                umbrellaPreference.setOnPreferenceClickListener(this);
            }
            SwitchPreferenceCompat tempLeapPreference = (SwitchPreferenceCompat)findPreference("temperature_leap");
            if (tempLeapPreference != null) {
                tempLeapPreference.setChecked(NotificationOptions.temperatureLeap.isEnabled());
                tempLeapPreference.setOnPreferenceClickListener(this);
            }
            ListPreference themePreference = (ListPreference)findPreference("theme");
            if(themePreference != null) {
                themePreference.setValue(NotificationOptions.theme);
                themePreference.setOnPreferenceChangeListener(this);
                // The summary shows the label of the stored value; getEntry returns null when that
                // value matches no entry value.
                themePreference.setSummary(themePreference.getEntry());
            }
            SwitchPreferenceCompat landscapePreference = (SwitchPreferenceCompat)findPreference("enable_landscape_notification");
            if (landscapePreference != null) {
                landscapePreference.setChecked(NotificationOptions.isLandscapeNotificationEnabled());
                landscapePreference.setOnPreferenceClickListener(this);
            }
        }

        /**
         * Writes every control back to NotificationOptions, then applies all options through
         * YoModel.options.apply(). It is called from onPause, after each switch click and after
         * each theme change, so the stored options follow the screen at once.
         */
        private void saveSettings() {
            SwitchPreferenceCompat enablePreference = (SwitchPreferenceCompat)findPreference("show");
            NotificationOptions.setOngoingEnabled(enablePreference.isChecked());
            HostApp.getInstance().getOngoingNotificationController().onOptionsChanged();
            SwitchPreferenceCompat lockscreenPreference = (SwitchPreferenceCompat)findPreference("show_on_lock_screen");
            if(lockscreenPreference != null) {
                NotificationOptions.setShowOnLockScreen(lockscreenPreference.isChecked());
            }
            SwitchPreferenceCompat umbrellaPreference = (SwitchPreferenceCompat)findPreference("umbrella");
            if (umbrellaPreference != null) {
                NotificationOptions.umbrella.setEnabled(umbrellaPreference.isChecked());
            }
            SwitchPreferenceCompat tempLeapPreference = (SwitchPreferenceCompat)findPreference("temperature_leap");
            if(tempLeapPreference != null) {
                NotificationOptions.temperatureLeap.setEnabled(tempLeapPreference.isChecked());
            }
            SwitchPreferenceCompat temperaturePreference = (SwitchPreferenceCompat)findPreference("show_temperature_in_status_bar");
            if(temperaturePreference != null) {
                NotificationOptions.statusBarTemperature.setEnabled(temperaturePreference.isChecked());
            }
            SwitchPreferenceCompat forecastPreference = (SwitchPreferenceCompat)findPreference("show_forecast");
            if(forecastPreference != null) {
                NotificationOptions.setShowForecast(forecastPreference.isChecked());
            }
            SwitchPreferenceCompat landscapePreference = (SwitchPreferenceCompat)findPreference("enable_landscape_notification");
            if (landscapePreference != null) {
                NotificationOptions.setLandscapeNotificationEnabled(landscapePreference.isChecked());
            }
            ListPreference themePreference = (ListPreference)findPreference("theme");
            if(themePreference != null) {
                String value = themePreference.getValue();
                // A null value means no entry is chosen, so the stored theme stays as it was.
                if(value != null) {
                    NotificationOptions.theme = value;
                }
            }
            // apply options
            YoModel.options.apply();
        }

        /**
         * Only the theme list uses this listener. The new value is set by hand first so that
         * getEntry and saveSettings already see it; for example, choosing "Night" changes the
         * summary to the translated "Night" and stores that choice. Returning true lets the
         * framework accept the same value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setValue((String) value);
                listPreference.setSummary(listPreference.getEntry());
                saveSettings();
            }
            return true;
        }

        /**
         * The switch has already flipped when this listener runs, so isChecked gives the new
         * state. Turning "show" off greys the lock screen, forecast and status-bar temperature
         * switches. Every click ends with a save, and the result is true for every key.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean res;
            String key = preference.getKey();
            if("show".equalsIgnoreCase(key)) {
                boolean isEnabled = ((SwitchPreferenceCompat)preference).isChecked();
                setSubOptionsEnabled(isEnabled);
                res = true;
            }
            else {
                res = true;
            }
            saveSettings();
            return res;
        }

        /**
         * Enables or disables the options that belong to the ongoing notification. Keys removed
         * for the running Android version come back null and are skipped.
         */
        private void setSubOptionsEnabled(boolean isEnabled) {
            String[] keys = new String[] { "show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
            Preference preference;
            for(String key : keys) {
                preference = findPreference(key);
                if(preference != null) {
                    preference.setEnabled(isEnabled);
                }
            }
        }

        /**
         * Runs on each return to the screen, for example from the system settings opened by an
         * alert row. Values are reloaded, which hides every alert row, and then
         * refreshPermissionState checks the system state again, so a channel turned back on there
         * loses its alert and gets its switch back.
         */
        @Override
        public void onStart() {
            super.onStart();
            Activity activity = getActivity();
            activity.setTitle(Localizer.translate("Notifications"));
            loadSettingsValues();
            refreshPermissionState();
        }
    }
}
