package rs.lib.mp.pixi;

/**
 * The MathUtil object provides utility functions for mathematical operations, including finding the maximum and minimum of four float values.
 * */
public final class MathUtil {

    public static final MathUtil INSTANCE = new MathUtil();

    private MathUtil() {
    }

    /**
     * Follows Math.max semantics, so a NaN argument yields NaN.
     */
    public final float max4(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public final float min4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
}
