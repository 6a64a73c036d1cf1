package rs.lib.mp.pixi;

/**
 * Axis-aligned rectangle: x, y is the top-left corner. An empty rectangle (area 0) means "no clip"
 * to the renderer. A texture frame may carry the size of its untrimmed source image.
 */
public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;
    private float sourceWidth = Float.NaN;
    private float sourceHeight = Float.NaN;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public float getLeft() {
        return getX();
    }

    public float getTop() {
        return getY();
    }

    public float getRight() {
        return getX() + getWidth();
    }

    public float getBottom() {
        return getY() + getHeight();
    }

    public float getArea() {
        return getWidth() * getHeight();
    }

    /**
     * NaN when the frame is not trimmed.
     */
    public float getSourceWidth() {
        return sourceWidth;
    }

    public void setSourceWidth(float value) {
        sourceWidth = value;
    }

    public float getSourceHeight() {
        return sourceHeight;
    }

    public void setSourceHeight(float value) {
        sourceHeight = value;
    }

    public void setRect(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    public void set(Rectangle other) {
        setRect(other.getX(), other.getY(), other.getWidth(), other.getHeight());
    }

    public boolean isSameAs(Rectangle other) {
        return getX() == other.getX() && getY() == other.getY() && getWidth() == other.getWidth() && getHeight() == other.getHeight();
    }

    /**
     * Edges are inclusive on the left and top, exclusive on the right and bottom.
     */
    public boolean contains(float px, float py) {
        float x = getX();
        float y = getY();
        return px >= x && px < x + getWidth() && py >= y && py < y + getHeight();
    }

    @Override
    public String toString() {
        return "Rectangle(x=" + getX() + ", y=" + getY() + ", width=" + getWidth() + ", height=" + getHeight() + ")";
    }
}
