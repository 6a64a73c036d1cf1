package app.values;

/**
 * Makes a new value on every call; no value is shared.
 */
public final class ValueFactory {
    public static Object create() {
        return new Object();
    }
}
