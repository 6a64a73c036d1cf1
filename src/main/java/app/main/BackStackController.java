package app.main;

import app.check.Assertions;
import app.format.LandscapeContentFragment;
import app.host2.HostApp;
import app.main.BackStack.BackStackItem;
import app.main.BackStack.BackStackPopEvent;
import app.main.BackStack.LocationBackStackItem;
import app.prompt.Log2;
import app.util.GeoUtils;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.location.LocationManager;

/**
 * Handles back stack changes depending results of the calls:
 * {@link #onLocationSelect(String, boolean)}
 * and {@link #popBackStack()}
 */
public class BackStackController {
    /**
     * The stack is replaced with null in dispose, so no method may be called after dispose.
     */
    private BackStack backStack = new BackStack();
    private LandscapeContentFragment host;
    private EventListener<Event2> popListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 event) {
            BackStackPopEvent popEvent = (BackStackPopEvent) event;
            // A null item means the stack became empty, and that switches to rootLocation.
            if (popEvent.item instanceof LocationBackStackItem || popEvent.item == null) {
                String locationId = rootLocation;
                if (popEvent.item != null) {
                    String x = ((LocationBackStackItem) popEvent.item).locationId;
                    if (x != null) locationId = x;
                }
                Log2.debug("YoBackStackController", "onBackStackPop: switching location to " + locationId);
                LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
                // Selects the location, applies it, then restarts the host's idle timers, in that order.
                locationManager.selectLocation(locationId, true);
                locationManager.apply();
                host.restartTimers();
            }
        }
    };
    /**
     * Defaults to "#home", which onLocationSelect refuses to push, so home is reached only by
     * emptying the stack.
     */
    private String rootLocation = "#home";
    private final EventListener<Object> clearListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            backStack.clear();
        }
    };

    public BackStackController(LandscapeContentFragment host) {
        this.host = host;
        backStack.changeEvent.addListener(popListener);
        host.getHomeResetEvent().addListener(clearListener);
    }

    /**
     * Changes the root location, which is selected when the back stack is popped to its end.
     *
     * @param newRootLocation new root location id.
     */
    public void changeRootLocation(String newRootLocation) {
        Log2.debug("YoBackStackController", "changeRootLocation: " + newRootLocation);
        GeoUtils.flushWorker();
        Assertions.assertNotNull(newRootLocation, "location id can not be null");
        this.rootLocation = newRootLocation;
        // An empty stack only records the new root.
        if (backStack.isEmpty()) return;
        BackStackItem bottom = backStack.peek();
        if (bottom instanceof LocationBackStackItem) {
            LocationBackStackItem lbsi = (LocationBackStackItem) bottom;
            // The bottom item is removed only when the peeked location matches the new root.
            // peek returns the top, so "bottom" is the top item here.
            if (newRootLocation.equals(lbsi.locationId)) backStack.removeBottom();
        }
    }

    public void dispose() {
        backStack.changeEvent.removeListener(this.popListener);
        if (host != null) host.getHomeResetEvent().removeListener(clearListener);
        host = null;
        backStack = null;
    }

    /**
     * Called when a location is selected.
     *
     * @param locationId selected location id
     * @param reset      if true, nothing is pushed while the back stack is empty
     */
    public void onLocationSelect(String locationId, boolean reset) {
        Log2.debug("YoBackStackController", "onLocationSelect: " + locationId);
        GeoUtils.flushWorker();
        Assertions.assertNotNull(locationId, "locationId can't be null");
        // Home cannot be pushed; it is reached only through the root location.
        Assertions.assertTrue(!"#home".equals(locationId), "Home not allowed here");

        /**
         * Item at the top of the backstack.
         */
        BackStackItem bottomBackstack = backStack.peek();
        // With reset on an empty stack, nothing is pushed, so the first selection after a reset is
        // not recorded.
        if (reset && bottomBackstack == null) {
            Log2.debug("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        /**
         * Location we are trying to add onto the top of the backstack.
         */
        BackStackItem newBackstack = new LocationBackStackItem(locationId);
        // Skips pushing when the location is already on top; push performs the same check.
        if (newBackstack.equals(bottomBackstack)) {
            Log2.debug("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        backStack.push(newBackstack);
    }

    /**
     * Pops backstack instance from the top of stack.
     *
     * @return false if the backstack was empty.<br/>
     * Otherwise the item at the top of the stack is removed and a pop event is sent.
     */
    public boolean popBackStack() {
        GeoUtils.flushWorker();
        return backStack.pop();
    }
}
