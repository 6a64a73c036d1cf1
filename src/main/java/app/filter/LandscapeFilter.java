/*
 * Maps a list of category items to a filtered list of category items.
 */
package app.filter;

import app.organizer.CategoryViewItem;

import java.util.List;

public interface LandscapeFilter {
    List<CategoryViewItem> filter(List<CategoryViewItem> list);
}
