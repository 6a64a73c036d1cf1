package app.view.geometry;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Tells where a piece of content stands in window coordinates: its bounds and its center.
 */
public interface PositionProvider {
    Rect getWindowRect();

    Point getCenterPoint();
}
