package items;

import app.organizer.LandscapeViewItem;

import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.Unit;

/**
 * A source of landscape view items; callers are expected to ask supports before handing an
 * item to it.
 */
public abstract class ItemSource {
    abstract public boolean supports(String id);
    abstract public boolean deleteItem(LandscapeViewItem aLandscapeViewItem);
    abstract public boolean hasStorageAccess();
    abstract public List<LandscapeViewItem> getItems();
    abstract public void loadViewItemInfoAsync(LandscapeViewItem item, Function1<? super LandscapeViewItem, Unit> callback);
}
