/*
 * An int value that dispatches its change signal, with a null payload, only when a set actually
 * changes it.
 */
package app.observable;

import rs.lib.mp.event.Signal;

public final class ObservableInt {
    private int value;
    public Signal<Object> changeEvent;

    public ObservableInt() {
        this.changeEvent = new Signal(false);
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        // Setting the same value again is a no-op.
        if (this.value != value) {
            this.value = value;
            this.changeEvent.dispatch((Object) null);
        }
    }
}
