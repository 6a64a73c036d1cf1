package app.layout2;

public final class LayoutConstraints {
    /** Left top assigned to the item or to the group of items */
    public float x;
    public float y;

    /** Space assigned to the item */
    public float width;
    public float height;

    /** Optional preferred width and height. */
    public float preferredWidth = Float.NaN;
    public float preferredHeight = Float.NaN;

    /** Minimum width and height */
    public float minWidth;
    public float minHeight;

    /** Maximum width and height */
    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;
}
