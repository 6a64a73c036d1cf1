/*
 * Holds a value and, on every setValue, stores it and dispatches it to listeners, even when it is
 * unchanged; clear removes all listeners.
 */
package rs.lib.mp.event;

public final class ObservableValue<T> extends Signal<T> {

    private T value;

    public ObservableValue(T value) {
        super(false);
        this.value = value;
    }

    public final T getValue() {
        return this.value;
    }

    public final void setValue(T value) {
        this.value = value;
        dispatch(value);
    }

    public final void clear() {
        removeAll();
    }
}
