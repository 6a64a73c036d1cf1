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

import base.BaseActivity;
import app.debug2.Localizer;
import app.host2.HostApp;
import units.AspectOptions;
import units.DistanceFormatter;
import units.UnitAspects;
import units.UnitLabels;
import units.UnitSystem;
import util.Assertions;

import yo.app.R;

@SuppressWarnings("deprecation")
public class UnitsSettingsActivity extends BaseActivity {

	/**
	 * Order must match the dialog items built by getUnitNames, since the chosen index maps back
	 * into this array.
	 */
	private static final String[] unitSystems = new String[]{
			"us",
			"metric",
			"uk",
			"finland",
			"russia"};

	/**
	 * Labels for the unit system dialog, one per id in unitSystems and in the same order.
	 */
	private static String[] getUnitNames() {
		String[] array = new String[unitSystems.length];
		int length = unitSystems.length;
		for (int i = 0; i < length; i++) {
			array[i] = Localizer.translate(DistanceFormatter.getSystem(unitSystems[i]).getName());
		}
		return array;
	}

	public UnitsSettingsActivity() {
		super(HostApp.getInstance().lifecycleHook, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Localizer.translate("Units"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new UnitsPreferenceFragment();
	}

	/**
	 * Edits the unit system; any single aspect change switches the selection to the "custom"
	 * system.
	 */
	public static class UnitsPreferenceFragment extends BasePreferenceFragment {

		private String currentUnitSystem;

		private void addAspectPreferences() {
			PreferenceCategory aspectsCategory = (PreferenceCategory) d("aspects");
			aspectsCategory.C0(Localizer.translate("Units"));
			aspectsCategory.r0(false);
			for (int i = 0; i < UnitAspects.ids.length; i++) {
				String aspectId = UnitAspects.ids[i];
				ListPreference aspectPreference = (ListPreference) aspectsCategory.L0(aspectId);
				aspectPreference.r0(false);
				// The pressure level aspect uses its own fixed choices and is keyed
				// "pressure_level", not its aspect id.
				if (Assertions.equal(aspectId, "pressureLevel")) {
					setupPressureLevel(aspectPreference);
					continue;
				}

				Map<String, Object> options = AspectOptions.getInstance().getOptions(aspectId);
				String[] unitIds = new String[options.size()];
				// Ids and labels share the map's key order, so entry j of one matches entry j of
				// the other.
				options.keySet().toArray(unitIds);
				CharSequence[] unitLabels = new String[options.size()];
				for (int j = 0; j < unitIds.length; j++) {
					unitLabels[j] = UnitLabels.getLabel(unitIds[j]);
				}
				aspectPreference.X0(unitLabels);
				aspectPreference.Y0(unitIds);
				aspectPreference.w0(this);
				aspectPreference.C0(Localizer.translate(UnitAspects.labels[i]));
			}
		}

		/**
		 * Called on pause, so the chosen system and the custom values persist when leaving the
		 * screen.
		 */
		private void saveUnitSelection() {
			DistanceFormatter.setCurrent(currentUnitSystem);
			UnitSystem custom = DistanceFormatter.getSystem("custom");
			custom.save();
		}

		private void showUnitSystemDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(getUnitNames(), (dialog, which) -> onUnitSystemSelected(dialog, which));
			builder.create().show();
		}

		private void saveAspectPreferences() {
			UnitSystem custom = DistanceFormatter.getSystem("custom");
			int length = UnitAspects.ids.length;
			for (int i = 0; i < length; i++) {
				String aspectId = UnitAspects.ids[i];
				if (Assertions.equal("pressureLevel", aspectId)) {
					continue;
				}
				// Copies every shown value into "custom", so switching from a preset keeps its
				// settings as the starting point.
				ListPreference aspectPreference = (ListPreference) d(aspectId);
				aspectPreference.r0(false);
				custom.set(aspectId, aspectPreference.V0());
			}
			ListPreference pressureLevelPreference = (ListPreference) d("pressure_level");
			pressureLevelPreference.r0(false);
			custom.setPressureLevel(pressureLevelPreference.V0());
		}

		private void updatePressureLevel(String level) {
			ListPreference pressureLevelPreference = (ListPreference) d("pressure_level");
			pressureLevelPreference.Z0(level);
			pressureLevelPreference.z0(Localizer.translate("sea".equals(level) ? "Sea level" : "Location level"));
		}

		private void applyUnits(UnitSystem unitSystem) {
			int i = 0;
			while (true) {
				if (i < UnitAspects.ids.length) {
					String aspectId = UnitAspects.ids[i];
					ListPreference aspectPreference = (ListPreference) d(aspectId);
					if (!Assertions.equal(aspectId, "pressureLevel")) {
						String value = unitSystem.getValue(aspectId);
						aspectPreference.Z0(value);
						int unitIndex = aspectPreference.R0(value);
						if (unitIndex == -1) {
							// A system value missing from the list's entries is treated as a fatal
							// mismatch rather than shown blank.
							throw new RuntimeException("unitIndex = " + '-' + "1, unitId=" + value + ", aspectId=" + aspectId);
						}
						aspectPreference.z0(Localizer.translate(aspectPreference.S0()[unitIndex].toString()));
					}
					i++;
				} else {
					updatePressureLevel(unitSystem.getPressureLevel());
					Preference unitSystemPreference = d("unit_system");
					unitSystemPreference.z0(Localizer.translate(unitSystem.getName()));
					return;
				}
			}
		}

		private void onUnitSystemSelected(DialogInterface dialog, int index) {
			String id = unitSystems[index];
			selectUnitSystem(id);
		}

		/**
		 * Returning false leaves the click to the default handling after the dialog opens.
		 */
		private boolean onUnitSystemClick(Preference preference) {
			showUnitSystemDialog();
			return false;
		}

		private void selectUnitSystem(String systemId) {
			currentUnitSystem = systemId;
			UnitSystem unitSystem = DistanceFormatter.getSystem(systemId);
			applyUnits(unitSystem);
		}

		private void setupPressureLevel(ListPreference pressureLevelPreference) {
			CharSequence[] levels = new String[]{"sea", "location"};
			pressureLevelPreference.X0(new CharSequence[]{Localizer.translate("Sea level"), Localizer.translate("Location level")});
			pressureLevelPreference.Y0(levels);
			pressureLevelPreference.w0(this);
			pressureLevelPreference.t0("pressure_level");
			pressureLevelPreference.C0(Localizer.translate(Localizer.translate("Display pressure for")));
		}

		@Override
		protected void initPreferences(Bundle savedInstanceState) {
			d("root").D0(true);
			Preference button = d("unit_system");
			button.r0(false);
			String title = Localizer.translate("Unit system:");
			int index = title.lastIndexOf(":");
			if (index != -1) {
				title = title.substring(0, index);
			}
			// The result of trim is discarded, so surrounding spaces stay in the title.
			title.trim();
			button.C0(title);
			UnitSystem unitSystem = DistanceFormatter.getCurrent();
			currentUnitSystem = unitSystem.getId();
			button.z0(Localizer.translate(unitSystem.getName()));
			button.x0(preference -> onUnitSystemClick(preference));
			addAspectPreferences();
		}

		@Override
		public boolean g(Preference preference, Object newValue) {
			String aspect = preference.o();
			UnitSystem unitSystem = DistanceFormatter.getSystem("custom");
			// On the first edit away from a preset, the whole preset is copied into "custom"
			// before the single change is applied.
			boolean outdated = !Assertions.equal(currentUnitSystem, "custom");
			if (outdated) {
				saveAspectPreferences();
				d("unit_system").z0(Localizer.translate(unitSystem.getName()));
			}
			currentUnitSystem = "custom";
			ListPreference listPreference = (ListPreference) preference;
			// newValue is expected to be one of the entry values; otherwise the index is -1 and
			// the array access throws.
			int index = ArrayUtils.indexOf(listPreference.U0(), newValue);
			preference.z0(listPreference.S0()[index]);
			if ("pressure_level".equals(aspect)) {
				unitSystem.setPressureLevel((String) newValue);
			} else {
				unitSystem.set(aspect, (String) newValue);
			}
			return true;
		}

		@Override
		public void onPause() {
			saveUnitSelection();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Refreshes every row from the current system each time the screen becomes visible.
			applyUnits(DistanceFormatter.getCurrent());
		}

		@Override
		public void u(Bundle savedInstanceState, String rootKey) {
			// Root is hidden until initPreferences fills the rows, then shown there.
			m(R.xml.units_settings);
			d("root").D0(false);
		}

	}
}
