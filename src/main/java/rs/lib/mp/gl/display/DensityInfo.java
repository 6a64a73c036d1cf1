package rs.lib.mp.gl.display;

public final class DensityInfo {
    public float scaleX;
    public float scaleY;
    private float density;
    private int index;

    /**
     * The index identifies the density bucket, and both scales start at 1.
     */
    public DensityInfo(int index, float density) {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        // This default is overwritten two lines later by the density argument.
        this.density = 1.0f;
        this.index = index;
        this.density = density;
    }

    public final float getDensity() {
        return this.density;
    }

    public final int getIndex() {
        return this.index;
    }
}
