/*
 * Returns 0.35 on phones and 0.525 (0.35 × 1.5) on tablets.
 */
package app.guides;

import settings.AppSettings;

public class ScaleUtil {
    public static float getScale() {
        boolean isTablet = AppSettings.device.isTablet();
        return 0.35f * (isTablet ? 1.5f : 1);
    }
}
