package app.control;

import android.widget.ImageView;

import app.organizer.LandscapeViewItem;

/**
 * Receives tap, long press, selection and image-ready callbacks for landscape thumbnails.
 */
public interface ThumbnailListener {
    /**
     * Thumbnail callbacks carry the id of the view that fired them alongside the item.
     */
    void onTap(int viewId, LandscapeViewItem item);

    /**
     * Returns true when the listener handles the long press itself.
     */
    boolean onLongPress(int viewId, LandscapeViewItem item);

    void onSelect(LandscapeViewItem item);

    /**
     * Loads the item's thumbnail into the ImageView.
     */
    void loadThumbnail(int viewId, LandscapeViewItem item, ImageView imageView);
};
