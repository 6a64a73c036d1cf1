/*
 * Draws a rectangle centred on a point, sized from a rectangle's width and height. When unbounded
 * is set, the width is effectively unlimited. The size is stored as a rect centred on the origin,
 * which draw shifts by the point and widens by the stroke width each time. updateBounds rebuilds
 * it from the window rectangle while autoUpdate holds, which the constructor sets.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.view.geometry.PositionProvider;

public class RectMarker implements Marker {
    private Rect bounds;
    private boolean unbounded;
    private int width;
    private int height;
    private int strokeWidth;
    private boolean autoUpdate;

    public RectMarker(Rect rect, boolean isUnbounded) {
        // These defaults are overwritten by the values read from the arguments below.
        this.unbounded = false;
        this.width = 0;
        this.height = 0;
        this.autoUpdate = true;
        this.unbounded = isUnbounded;
        this.height = rect.height();
        if (this.unbounded) {
            // Integer.MAX_VALUE halves to 1073741823, so the bounds run from -1073741823 to
            // 1073741823.
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = rect.width();
        }

        this.updateBounds();
    }

    private void updateBounds() {
        // Integer division drops odd pixels: width 101 gives a left of -50 and a right of 50.
        this.bounds = new Rect(-this.width / 2, -this.height / 2, this.width / 2, this.height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // Width or height below 2 halves to 0 on both sides, which makes the rect empty and skips
        // drawing.
        if (!this.bounds.isEmpty()) {
            // The stroke width pushes each edge outward, so the drawn rect grows by twice the
            // stroke in each dimension.
            canvas.drawRect((float)(this.bounds.left + x - this.strokeWidth), (float)(this.bounds.top + y - this.strokeWidth), (float)(this.bounds.right + x + this.strokeWidth), (float)(this.bounds.bottom + y + this.strokeWidth), paint);
        }

    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void updateBounds(PositionProvider bounds) {
        if (this.autoUpdate) {
            Rect rect = bounds.getWindowRect();
            this.height = rect.height();
            if (this.unbounded) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = rect.width();
            }

            this.updateBounds();
        }

    }

    @Override
    public int getHeight() {
        return this.height;
    }
}
