/*
 * Builds one Defaults from four separate ValueFactory values when the class loads, and returns
 * that same instance on every getDefaults call.
 */
package app.defaults;

import app.values.ValueFactory;

public final class SharedDefaults {
    private static final Defaults defaults = new DefaultsImpl(
            ValueFactory.create(),
            ValueFactory.create(),
            ValueFactory.create(),
            ValueFactory.create()
    );

    public static final Defaults getDefaults() {
        return defaults;
    }
}
