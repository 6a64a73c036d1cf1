package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.view.geometry.PositionProvider;

/**
 * A shape drawn around a highlighted view: drawn centred at x, y, sized from the view's window
 * rect.
 */
public interface Marker {
    void draw(Canvas canvas, Paint paint, int x, int y);

    void setStrokeWidth(int strokeWidth);

    void updateBounds(PositionProvider bounds);

    int getHeight();
}
