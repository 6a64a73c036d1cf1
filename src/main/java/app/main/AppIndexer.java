/*
 * Keeps Firebase App Indexing in step with the selected location. start subscribes to
 * location-manager changes and indexes the current selection, each change indexes again, and stop
 * unsubscribes and ends any open view action. Each update publishes a digital document named after
 * the app title, plus the location title for a non-home location, and starts a user view action
 * for the same URL after ending the previous one. lastLocationId skips the work when the resolved
 * id has not changed.
 */
package app.main;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import app.check.Assertions;
import app.compat.DeviceUtils;
import app.debug2.Localizer;
import app.host2.HostApp;
import app.prompt.Log2;
import app.prompt.SystemContext;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

class AppIndexer {
    /**
     * Kept in a field so that stop removes the same listener instance that start added.
     */
    private EventListener<Event2> locationListener = (e) -> {
        onLocationChanged(e);
    };
    private Action appIndexAction;
    private String lastLocationId;
    private final MainFragment host;

    public AppIndexer(MainFragment fragment) {
        host = fragment;
    }

    public void start() {
        HostApp.getInstance().getModel().getLocationManager().onChange.add(locationListener);
        updateAppIndex();
    }

    public void onResume() {

    }

    public void stop() {
        HostApp.getInstance().getModel().getLocationManager().onChange.remove(locationListener);
        // Ends the action only when one is open, so a stop with no open action never reaches the
        // error log in endAppAction.
        if (appIndexAction != null) {
            endAppAction();
        }
    }

    private void endAppAction() {
        if (appIndexAction == null) {
            Log2.error("myAppIndexAction is null");
            return;
        }

        FirebaseUserActions.getInstance(host.getContext()).end(appIndexAction);
        appIndexAction = null;
    }

    private void onLocationChanged(Event2 e) {
        updateAppIndex();
    }

    private static void onIndexSuccess(Void aVoid) {
    }

    private static void logIndexError(Exception e) {
        // Indexing failures are not logged on emulators.
        if (!DeviceUtils.isEmulator()) {
            Log2.warn("App Indexing API: Failed to add note to index. " + e.getMessage());
        }
    }

    private void updateAppIndex() {
        // Asserts that this runs on the task runner's thread; location change events and start
        // both reach this method.
        SystemContext.getInstance().getTaskRunner().assertThread();
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        String rawId = locationManager.getSelectedId();
        // The resolved id drives the change check and the lookup, while the raw id is kept for the
        // "#home" test. If "#home" resolves to a concrete id, the generic title and URL are still
        // used.
        String id = locationManager.resolveId(rawId);
        // When the resolved id has not changed, the current document and action stay as they are.
        if (Assertions.areEqual(lastLocationId, id)) return;
        if (appIndexAction != null) {
            FirebaseUserActions.getInstance(host.getContext()).end(appIndexAction);
            appIndexAction = null;
        }
        // Recorded before the info lookup. If the info is missing and the method returns, the same
        // id is skipped until the selection changes, and the previous action has already been
        // ended.
        lastLocationId = id;
        String appTitle = Localizer.translate("Weather");
        String url = "http://weatherapp.example/weather.php";
        // A null id or the home selection indexes the generic page with the plain "Weather" title.
        if (id != null && !"#home".equals(rawId)) {
            LocationInfo info = LocationInfoCollection.get(id);
            if (info == null) {
                Log2.warn("info missing for locationId=" + id + ", skipped");
                return;
            }
            appTitle = appTitle + " " + info.formatTitle();
            url = "http://weatherapp.example/weather.php?location_id=" + id;
        }
        host.getActivity().getPackageName();
        Indexable appIndexable = Indexables.digitalDocumentBuilder()
                .setName(appTitle)
                .setUrl(url)
                .build();
        // The update runs asynchronously; failures are only logged, and the view action below
        // starts without waiting for the result.
        Task<Void> task = FirebaseAppIndex.getInstance(host.getContext()).update(appIndexable);
        task.addOnSuccessListener(aVoid -> onIndexSuccess(aVoid))
                .addOnFailureListener(e -> logIndexError(e));

        appIndexAction = Actions.newView(appTitle, url);

        FirebaseUserActions.getInstance(host.getContext()).start(appIndexAction);
    }
}
