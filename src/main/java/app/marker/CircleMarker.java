/*
 * Draws a circle centred on a point with the given paint. Its radius is either fixed or half the
 * larger side of a rectangle. Every constructor leaves autoSize true, so updateBounds recomputes
 * the radius from the provider's window rectangle.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.view.geometry.PositionProvider;

public class CircleMarker implements Marker {
    private int radius;
    private int strokeWidth;
    private boolean autoSize;

    public CircleMarker(int radius) {
        // The 200 default is overwritten two lines later, so the radius ends up as the argument.
        this.radius = 200;
        this.autoSize = true;
        this.radius = radius;
    }

    public static int radiusOf(Rect bounds) {
        // Integer division: a 101 by 50 rectangle gives radius 50.
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    public CircleMarker(Rect bounds) {
        this(radiusOf(bounds));
    }

    public CircleMarker(PositionProvider bounds) {
        this(bounds.getWindowRect());
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        if (this.radius > 0) {
            // The stroke width is added to the radius, so radius 10 with stroke 2 draws a circle
            // of radius 12.
            canvas.drawCircle(x, y, (float)(this.radius + this.strokeWidth), paint);
        }

    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void updateBounds(PositionProvider bounds) {
        if (this.autoSize) {
            this.radius = radiusOf(bounds.getWindowRect());
        }

    }

    @Override
    public int getHeight() {
        // The diameter without the stroke.
        return this.radius * 2;
    }
}
