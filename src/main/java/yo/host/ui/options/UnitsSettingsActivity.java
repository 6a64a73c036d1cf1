/*
 * Settings screen for measurement units, hosting a preference fragment that shows one list per
 * unit aspect plus a unit-system picker. Choosing a preset from the dialog fills every list from
 * that system. Editing any list switches the screen to the "custom" system, and the first such
 * edit copies the shown values into it. currentUnitSystem tracks the active system, and onPause
 * makes it current and saves the custom system; onStart refills the lists from the current system.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.Map;

import settings.BasePreferenceFragment;

import org.apache.commons.lang3.ArrayUtils;

import app.base.BaseActivity;
import app.debug2.Localizer;
import app.host2.HostApp;
import units.AspectOptions;
import units.UnitManager;
import units.UnitAspects;
import units.UnitLabels;
import units.UnitSystem;
import app.check.Assertions;

import yo.app.R;

@SuppressWarnings("deprecation")
public class UnitsSettingsActivity extends BaseActivity {

	/**
	 * Preset ids in dialog order: getUnitNames builds labels in this order and
	 * onUnitSystemSelected maps the tapped index back, so the third row selects "uk".
	 */
	private static final String[] unitSystems = new String[]{
			"us",
			"metric",
			"uk",
			"finland",
			"russia"};

	private static String[] getUnitNames() {
		String[] array = new String[unitSystems.length];
		int length = unitSystems.length;
		for (int i = 0; i < length; i++) {
			array[i] = Localizer.translate(UnitManager.getUnitSystem(unitSystems[i]).getName());
		}
		return array;
	}

	public UnitsSettingsActivity() {
		super(HostApp.getInstance().modelLoader, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Localizer.translate("Units"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new UnitsPreferenceFragment();
	}

	public static class UnitsPreferenceFragment extends BasePreferenceFragment {

		/**
		 * Id of the system the screen shows; it becomes "custom" after any list edit and is stored
		 * by saveUnitSelection.
		 */
		private String currentUnitSystem;

		private void addAspectPreferences() {
			PreferenceCategory aspectsCategory = (PreferenceCategory) findPreference("aspects");
			aspectsCategory.setTitle(Localizer.translate("Units"));
			aspectsCategory.setPersistent(false);
			for (int i = 0; i < UnitAspects.ids.length; i++) {
				String aspectId = UnitAspects.ids[i];
				ListPreference aspectPreference = (ListPreference) aspectsCategory.findPreference(aspectId);
				aspectPreference.setPersistent(false);
				// The pressureLevel aspect gets fixed sea/location entries and is re-keyed to
				// "pressure_level", the key that saveAspectPreferences, updatePressureLevel and
				// onPreferenceChange look up afterwards.
				if (Assertions.equal(aspectId, "pressureLevel")) {
					setupPressureLevel(aspectPreference);
					continue;
				}

				Map<String, Object> options = AspectOptions.getInstance().getOptions(aspectId);
				// Unit ids and labels are parallel arrays filled in key-set iteration order, so
				// entry j is the label of value j.
				String[] unitIds = new String[options.size()];
				options.keySet().toArray(unitIds);
				CharSequence[] unitLabels = new String[options.size()];
				for (int j = 0; j < unitIds.length; j++) {
					unitLabels[j] = UnitLabels.getLabel(unitIds[j]);
				}
				aspectPreference.setEntries(unitLabels);
				aspectPreference.setEntryValues(unitIds);
				aspectPreference.setOnPreferenceChangeListener(this);
				aspectPreference.setTitle(Localizer.translate(UnitAspects.labels[i]));
			}
		}

		/**
		 * Makes the chosen system current and saves the custom system whether or not custom is the
		 * one chosen.
		 */
		private void saveUnitSelection() {
			UnitManager.setCurrent(currentUnitSystem);
			UnitSystem custom = UnitManager.getUnitSystem("custom");
			custom.save();
		}

		private void showUnitSystemDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(getUnitNames(), (dialog, which) -> onUnitSystemSelected(dialog, which));
			builder.create().show();
		}

		/**
		 * Copies each list's shown value into the custom system, skipping the pressureLevel id
		 * because that list is found under "pressure_level".
		 */
		private void saveAspectPreferences() {
			UnitSystem custom = UnitManager.getUnitSystem("custom");
			int length = UnitAspects.ids.length;
			for (int i = 0; i < length; i++) {
				String aspectId = UnitAspects.ids[i];
				if (Assertions.equal("pressureLevel", aspectId)) {
					continue;
				}
				ListPreference aspectPreference = (ListPreference) findPreference(aspectId);
				aspectPreference.setPersistent(false);
				custom.set(aspectId, aspectPreference.getValue());
			}
			ListPreference pressureLevelPreference = (ListPreference) findPreference("pressure_level");
			pressureLevelPreference.setPersistent(false);
			custom.setPressureLevel(pressureLevelPreference.getValue());
		}

		private void updatePressureLevel(String level) {
			ListPreference pressureLevelPreference = (ListPreference) findPreference("pressure_level");
			pressureLevelPreference.setValue(level);
			pressureLevelPreference.setSummary(Localizer.translate("sea".equals(level) ? "Sea level" : "Location level"));
		}

		/**
		 * Sets each aspect list to the system's unit and shows that unit's label as summary, then
		 * applies the pressure level and the system name.
		 */
		private void applyUnits(UnitSystem unitSystem) {
			int i = 0;
			while (true) {
				if (i < UnitAspects.ids.length) {
					String aspectId = UnitAspects.ids[i];
					ListPreference aspectPreference = (ListPreference) findPreference(aspectId);
					if (!Assertions.equal(aspectId, "pressureLevel")) {
						String value = unitSystem.getUnit(aspectId);
						aspectPreference.setValue(value);
						int unitIndex = aspectPreference.findIndexOfValue(value);
						// Every unit a system returns must be among the list's entry values built
						// from AspectOptions; a missing one stops with an exception naming both
						// ids.
						if (unitIndex == -1) {
							throw new RuntimeException("unitIndex = " + '-' + "1, unitId=" + value + ", aspectId=" + aspectId);
						}
						aspectPreference.setSummary(Localizer.translate(aspectPreference.getEntries()[unitIndex].toString()));
					}
					i++;
				} else {
					updatePressureLevel(unitSystem.getPressureLevel());
					Preference unitSystemPreference = findPreference("unit_system");
					unitSystemPreference.setSummary(Localizer.translate(unitSystem.getName()));
					return;
				}
			}
		}

		private void onUnitSystemSelected(DialogInterface dialog, int index) {
			String id = unitSystems[index];
			selectUnitSystem(id);
		}

		/**
		 * Returns false after showing the dialog, so the click is reported as not handled.
		 */
		private boolean onUnitSystemClick(Preference preference) {
			showUnitSystemDialog();
			return false;
		}

		/**
		 * Records the preset so it is saved on pause and fills the lists from it; nothing is
		 * persisted here.
		 */
		private void selectUnitSystem(String systemId) {
			currentUnitSystem = systemId;
			UnitSystem unitSystem = UnitManager.getUnitSystem(systemId);
			applyUnits(unitSystem);
		}

		private void setupPressureLevel(ListPreference pressureLevelPreference) {
			// Stored values are sea and location; updatePressureLevel shows "Sea level" only for
			// sea and "Location level" for any other value.
			CharSequence[] levels = new String[]{"sea", "location"};
			pressureLevelPreference.setEntries(new CharSequence[]{Localizer.translate("Sea level"), Localizer.translate("Location level")});
			pressureLevelPreference.setEntryValues(levels);
			pressureLevelPreference.setOnPreferenceChangeListener(this);
			pressureLevelPreference.setKey("pressure_level");
			pressureLevelPreference.setTitle(Localizer.translate(Localizer.translate("Display pressure for")));
		}

		@Override
		protected void initPreferences(Bundle savedInstanceState) {
			findPreference("root").setVisible(true);
			Preference button = findPreference("unit_system");
			button.setPersistent(false);
			String title = Localizer.translate("Unit system:");
			// Drops everything from the last colon on, e.g. "Unit system:" becomes "Unit system";
			// a translation without a colon is kept whole.
			int index = title.lastIndexOf(":");
			if (index != -1) {
				title = title.substring(0, index);
			}
			title.trim();
			button.setTitle(title);
			UnitSystem unitSystem = UnitManager.getUnitSystem();
			currentUnitSystem = unitSystem.getId();
			button.setSummary(Localizer.translate(unitSystem.getName()));
			button.setOnPreferenceClickListener(preference -> onUnitSystemClick(preference));
			addAspectPreferences();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String aspect = preference.getKey();
			UnitSystem unitSystem = UnitManager.getUnitSystem("custom");
			// On the first edit away from a preset, the shown list values are copied into custom
			// so it starts from what the user sees, and then only the edited aspect changes.
			boolean outdated = !Assertions.equal(currentUnitSystem, "custom");
			if (outdated) {
				saveAspectPreferences();
				findPreference("unit_system").setSummary(Localizer.translate(unitSystem.getName()));
			}
			currentUnitSystem = "custom";
			ListPreference listPreference = (ListPreference) preference;
			// The summary is the entry whose value equals newValue, e.g. a value found at index 2
			// shows label 2.
			int index = ArrayUtils.indexOf(listPreference.getEntryValues(), newValue);
			preference.setSummary(listPreference.getEntries()[index]);
			if ("pressure_level".equals(aspect)) {
				unitSystem.setPressureLevel((String) newValue);
			} else {
				unitSystem.set(aspect, (String) newValue);
			}
			// Returning true lets the list store the new value.
			return true;
		}

		@Override
		public void onPause() {
			// Persists the selection each time the fragment pauses, before the base pause runs.
			saveUnitSelection();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Refilling on each start shows the current system, including one saved on an earlier
			// pause.
			applyUnits(UnitManager.getUnitSystem());
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.units_settings);
			// The root stays hidden here until initPreferences makes it visible.
			findPreference("root").setVisible(false);
		}

	}
}
