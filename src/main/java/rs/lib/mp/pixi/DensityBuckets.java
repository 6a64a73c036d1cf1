/*
 * Maps a density bucket index 0 to 5 to its scale factor, ldpi 0.75 through xxxhdpi 4.0; any index
 * out of range yields 1. The getters hand out the internal arrays themselves, not copies.
 */
package rs.lib.mp.pixi;

public final class DensityBuckets {

    public static final DensityBuckets INSTANCE = new DensityBuckets();
    private static final float[] SCALES = { 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f };
    private static final String[] DENSITY_NAMES = { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };

    private DensityBuckets() {
    }

    public final float getScale(int density) {
        return (density >= 0 && density < 6) ? SCALES[density] : 1;
    }

    public final String[] getDensityNames() {
        return DENSITY_NAMES;
    }

    public final float[] getScales() {
        return SCALES;
    }
}
