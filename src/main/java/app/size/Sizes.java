/*
 * Static sizes: baseSize 256, so quarterSize is computed once as 64.
 */
package app.size;

public final class Sizes {
    public static final Sizes instance = new Sizes();
    private static int baseSize = 256;
    public static int size = baseSize;
    public static int quarterSize = size / 4;

    private Sizes() {
    }
}
