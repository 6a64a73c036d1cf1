/*
 * Keeps an ordered list of back stack items whose last element is the top. push appends unless the
 * item equals the current top, pop removes the top and enqueues a BackStackPopEvent carrying the
 * new top, or null, on changeEvent, while clear and removeBottom change the list without any
 * event. clear, pop and push each call GeoUtils.flushWorker before touching the list. Items
 * compare by id, and location items also by location id.
 */
package app.main;

import java.util.LinkedList;
import java.util.List;

import app.check.Assertions;
import app.holder.DeferredQueue;
import app.prompt.Log2;
import app.util.GeoUtils;

import rs.lib.mp.event.Event2;

public class BackStack {
    /**
     * Gets a BackStackPopEvent on each successful pop and on no other change.
     */
    public DeferredQueue changeEvent = new DeferredQueue<>();
    private List<BackStackItem> items = new LinkedList<>();

    public void clear() {
        GeoUtils.flushWorker();
        Log2.debug("YoBackStack", "clear");
        items.clear();
    }

    public BackStackItem peek() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Example: on [A, B] pop leaves [A] and sends an event with A; on [A] it sends null, meaning
     * the stack is now empty; on [] it returns false and sends nothing.
     */
    public boolean pop() {
        GeoUtils.flushWorker();
        Log2.debugFormat("YoBackStack", "popItem: count=%d", items.size());
        if (items.isEmpty()) return false;
        items.remove(items.size() - 1);
        BackStackPopEvent event = new BackStackPopEvent(items.isEmpty() ? null : items.get(items.size() - 1));
        changeEvent.enqueue(event);
        return true;
    }

    public void push(BackStackItem item) {
        GeoUtils.flushWorker();
        int l0 = items.size();
        Log2.debugFormat("YoBackStack", "putItem: %s", item);
        // An item equal to the current top is not added again, so pushing A twice leaves one A.
        if (!items.isEmpty() && items.get(items.size() - 1).equals(item)) return;
        items.add(item);
        Log2.debugFormat("YoBackStack", "putItem: items before %d, after %d", l0, items.size());
    }

    /**
     * Be careful with this method. Is should be used when changing root location.
     */
    public void removeBottom() {
        Log2.debug("YoBackStack", "removeBottomItem");
        // The list must be non-empty, since LinkedList.remove(0) throws IndexOutOfBoundsException
        // otherwise; no pop event is sent.
        items.remove(0);
    }

    public static class LocationBackStackItem extends BackStackItem {
        public String locationId;

        public LocationBackStackItem(String locationId) {
            super("location");
            Assertions.assertNotNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when the base ids match, the other object is also a location item and
            // both location ids match.
            if (!super.equals(o)) return false;
            if (!(o instanceof LocationBackStackItem)) return false;
            return locationId.equals(((LocationBackStackItem) o).locationId);
        }

        @Override
        public String toString() {
            return super.toString() + String.format(", location=%s", this.locationId);
        }
    }

    public static class BackStackPopEvent extends Event2 {
        public BackStackItem item;

        public BackStackPopEvent(BackStackItem item) {
            super(Event2.defaultType());
            this.item = item;
        }
    }

    public static class BackStackItem {
        public String id;

        public BackStackItem(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            // o must be a BackStackItem or null, as any other type fails the cast below.
            if (o == null) return false;
            if (this == o) return true;
            return id.equals(((BackStackItem) o).id);
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
