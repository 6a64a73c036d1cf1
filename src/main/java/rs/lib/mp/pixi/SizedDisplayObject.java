/*
 * Container that stores its own width and height and calls onSizeChanged whenever either one
 * actually changes. setSize sets both and then calls onSizeChanged once more, so it fires up to
 * three times, or once when nothing changed. The base onSizeChanged throws a NullPointerException,
 * so subclasses must override it.
 */
package rs.lib.mp.pixi;

/**
 * SizedDisplayObject is a DisplayObject that implements the Sizeable interface, allowing it to be resized.
 * */
public class SizedDisplayObject extends DisplayObjectContainer implements Sizeable {
    private float width;
    private float height;

    public SizedDisplayObject() {
    }

    @Override
    public float getHeight() {
        return this.height;
    }

    @Override
    public float getWidth() {
        return this.width;
    }

    @Override
    public void setHeight(float value) {
        if (this.height == value) {
            return;
        }
        this.height = value;
        onSizeChanged();
    }

    @Override
    public void setSize(float w, float h) {
        this.setWidth(w);
        this.setHeight(h);
        this.onSizeChanged();
    }

    @Override
    public void setWidth(float width) {
        if (this.width == width) {
            return;
        }
        this.width = width;
        onSizeChanged();
    }

    protected void onSizeChanged() {
        throw null;
    }
}
