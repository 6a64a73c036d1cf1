/*
 * Holds a selected index, -1 at start, and dispatches changed with a null payload only when
 * setIndex receives a different value.
 */
package rs.lib.mp.gl.ui;

import rs.lib.mp.event.Signal;

public final class SelectionState {
    public Signal<Object> changed = new Signal<>(false);
    private int index = -1;

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int value) {
        if (this.index != value) {
            this.index = value;
            this.changed.dispatch(null);
        }
    }
}
