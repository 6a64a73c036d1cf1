package rs.lib.mp.gl.display;

public final class TextShadow {
    public float offsetX;
    public float offsetY;
    private float alpha;
    private int color;

    /**
     * The color and alpha are given, and both offsets start at 1.
     */
    public TextShadow(int color, float alpha) {
        this.offsetX = 1.0f;
        this.offsetY = 1.0f;
        // This default is overwritten two lines later by the alpha argument.
        this.alpha = 1.0f;
        this.color = color;
        this.alpha = alpha;
    }

    public final float getAlpha() {
        return this.alpha;
    }

    public final int getColor() {
        return this.color;
    }
}
