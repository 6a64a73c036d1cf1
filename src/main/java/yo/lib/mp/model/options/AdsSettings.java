/*
 * Singleton that reads and writes ad-related values in the shared YoModel settings store: a GDPR
 * consent status string and two timestamps stored as formatted text. The timestamp methods write
 * the current time, and the matching getters parse it back into milliseconds.
 */
package yo.lib.mp.model.options;

import app.core.TimeUtils;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final String getGdprConsentStatus() {
        return YoModel.getSettings().getString("gdprConsentStatus");
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        return TimeUtils.parseTime(YoModel.getSettings().getString("psiBuyUnlimitedTimestamp"));
    }

    public final long getPsiDisplayTimestamp() {
        return TimeUtils.parseTime(YoModel.getSettings().getString("psiDisplayTimestamp"));
    }

    /**
     * A null status removes the key rather than storing a value, which clears any earlier consent
     * status.
     */
    public final void setGdprConsentStatus(String str) {
        if (str != null) {
            YoModel.getSettings().putString("gdprConsentStatus", str);
        } else {
            YoModel.getSettings().remove("gdprConsentStatus");
        }
    }

    public final void timestampPsiBuyUnlimited() {
        String formatTimestamp = TimeUtils.formatTimestamp(TimeUtils.currentTimeMillis());
        if (formatTimestamp != null) {
            YoModel.getSettings().putString("psiBuyUnlimitedTimestamp", formatTimestamp);
            return;
        }
        // Reached only if formatting the current time yields null, in which case nothing is
        // written.
        throw new IllegalStateException("Required value was null.".toString());
    }

    public final void timestampPsiDisplay() {
        String formatTimestamp = TimeUtils.formatTimestamp(TimeUtils.currentTimeMillis());
        if (formatTimestamp != null) {
            YoModel.getSettings().putString("psiDisplayTimestamp", formatTimestamp);
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }
}
