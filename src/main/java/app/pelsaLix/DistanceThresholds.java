/*
 * Holds eight fixed float thresholds; getThresholds hands out the shared array itself, so any
 * change to it affects every caller.
 */
package app.pelsaLix;

public final class DistanceThresholds {
    private static final float[] thresholds = {1000.0f, 1000.0f, 1000.0f, 1000.0f, 1500.0f, 4000.0f, 7000.0f, 10000.0f};

    public static final float[] getThresholds() {
        return thresholds;
    }
}
