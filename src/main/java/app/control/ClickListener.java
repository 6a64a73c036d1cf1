/*
 * Receives a click as the clicked view's id plus its landscape item.
 */
package app.control;

import app.organizer.LandscapeViewItem;

public interface ClickListener {
    void onClick(int viewId, LandscapeViewItem item);
}
