/*
 * Event of type swipe carrying an enabled flag, true by default, that its holder can switch off.
 */
package rs.lib.mp.gl.ui;

import rs.lib.mp.event.Event2;

public final class SwipeGesture extends Event2 {
    private boolean enabled = true;

    public SwipeGesture() {
        super("swipe");
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean z) {
        this.enabled = z;
    }
}
