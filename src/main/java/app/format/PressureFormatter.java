/*
 * Formats unit text: a summary of the current unit system's units, and a framework string lookup
 * with a fallback.
 */
package app.format;

import android.content.res.Resources;

import app.debug2.Localizer;
import app.check.Assertions;

import units.UnitManager;
import units.UnitAspects;
import units.UnitSystem;
import units.UnitLabels;

public class PressureFormatter {
    // Lists the unit names of every aspect except the pressure level; prefixed with the
    // unit system's name unless the system is "custom".
    public static String formatPressureSummary() {
        UnitSystem unitSystem = UnitManager.getUnitSystem();
        int length = UnitAspects.ids.length;
        String result = "";
        for (int i = 0; i < length; i++) {
            String pressureLevel = UnitAspects.ids[i];
            if (!Assertions.areEqual(pressureLevel, "pressureLevel")) {
                String text = unitSystem.getUnit(pressureLevel);
                // The separator is skipped only for index 0, e.g. three kept ids give "A, B, C".
                if (i != 0) {
                    result = result + ", ";
                }
                result = result + Localizer.translate(UnitLabels.getLabel(text));
            }
        }
        // A non-custom system whose translated name is Metric gives "Metric (A, B)"; the custom
        // system gives just "A, B".
        return !Assertions.areEqual(unitSystem.getId(), "custom") ? Localizer.translate(unitSystem.getName()) + " (" + result + ")" : result;
    }


    public static String getSystemStringOrDefault(String str, String str2) {
        // getIdentifier returns 0 when the android package has no string of that name, and then
        // str2 is returned unchanged.
        int identifier = Resources.getSystem().getIdentifier(str, "string", "android");
        return identifier == 0 ? str2 : Resources.getSystem().getString(identifier);
    }
}
