/*
 * Draws an oval twice as wide as it is tall, centred on a point with the given paint. Its radius
 * is either fixed or half the larger side of a rectangle. While autoSize holds, which every
 * constructor sets, updateBounds refreshes the radius from the window rectangle.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.view.geometry.PositionProvider;

public class OvalMarker implements Marker {
    private int radius;
    private int strokeWidth;
    private boolean autoSize;

    public OvalMarker(int radius) {
        // The 200 default is overwritten two lines later by the argument.
        this.radius = 200;
        this.autoSize = true;
        this.radius = radius;
    }

    public static int radiusOf(Rect bounds) {
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    public OvalMarker(Rect bounds) {
        this(radiusOf(bounds));
    }

    public OvalMarker(PositionProvider bounds) {
        this(bounds.getWindowRect());
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        if (this.radius > 0) {
            int radius = this.radius + this.strokeWidth;
            // With radius 10 and stroke 2, r becomes 12 and the half height 6, so the oval spans
            // 24 wide by 12 tall.
            float halfHeight = (float)radius / 2.0F;
            canvas.drawOval(new RectF((float)x - (float)radius,
                    (float)y - halfHeight,
                    (float)x + (float)radius,
                    (float)y + halfHeight), paint);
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
        // The radius equals the oval's drawn height before the stroke is added.
        return this.radius;
    }
}
