/*
 * A callback that yields a float each time run is called.
 */
package app.graphics.math;

public interface FloatSupplier {
    float run();
}
