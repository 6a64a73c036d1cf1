/*
 * Carries five boolean flags named for parts of the location state (all, selection, last geo
 * location, home, recents), each false until set, and renders them as text. Four flags go through
 * getters and setters, while home is a public field read and written directly.
 */
package yo.lib.mp.model.location;

import kotlin.text.StringsKt;

public final class LocationManagerDelta {
    private boolean all;
    public boolean home;
    private boolean lastGeoLocation;
    private boolean recents;
    private boolean selection;

    public final boolean getAll() {
        return this.all;
    }

    public final boolean getLastGeoLocation() {
        return this.lastGeoLocation;
    }

    public final boolean getRecents() {
        return this.recents;
    }

    public final boolean getSelection() {
        return this.selection;
    }

    public final void setAll(boolean all) {
        this.all = all;
    }

    public final void setLastGeoLocation(boolean lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    public final void setRecents(boolean recents) {
        this.recents = recents;
    }

    public final void setSelection(boolean selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        // trimIndent drops the blank first and last lines and the shared indent, so the result is
        // five lines such as all=true.
        return StringsKt.trimIndent("" + "\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
    }
}
