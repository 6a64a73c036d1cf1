/*
 * Reports where a view sits in its window, as a bounding rectangle and a center point, both
 * starting from getLocationInWindow.
 */
package app.view.geometry;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewPositionProvider implements PositionProvider {

    private final View view;

    public ViewPositionProvider(View view) {
        this.view = view;
    }

    @Override
    public Rect getWindowRect() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }

    @Override
    public Point getCenterPoint() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        return new Point(x + view.getWidth() / 2, y + view.getHeight() / 2);
    }

}
