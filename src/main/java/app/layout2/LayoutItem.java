package app.layout2;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

/**
 * Layout item as part of layout group
 */
public interface LayoutItem {
    /**
     * Returns the position and size computed for group within constraints.
     */
    LayoutMetrics layout(ArrayList<DisplayObject> group, LayoutConstraints constraints, LayoutMetrics reuse);
}
