package app.layout2;

/**
 * Layout result for the item or group of items
 */
public final class LayoutMetrics {
    /**
     * All fields start at 0 until the layout fills them.
     */
    public float x;
    public float y;
    public float width;
    public float height;

    /** Size of the laid out children, padding included */
    public float contentWidth;
    public float contentHeight;
}
