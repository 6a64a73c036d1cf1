package app.holder;

/**
 * Simple value holder. Every value it is set to is also passed on to enqueue().
 */
public final class ValueBox<T> extends DeferredQueue<T> {
    /**
     * Setting this field directly skips enqueue(), so the constructor's initial value is never
     * queued.
     */
    private T value;

    public ValueBox(T value) {
        this.value = value;
    }

    public final T getValue() {
        return this.value;
    }

    public final void setValue(T value) {
        // The field is updated before enqueue() runs, so code triggered by enqueue() already sees
        // the new value through getValue().
        this.value = value;
        this.enqueue(value);
    }
}
