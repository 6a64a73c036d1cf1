/*
 * Keeps one WidgetController per app-widget id and links each to its WidgetInfo in the
 * WidgetConfig held by the host model. Controllers are built from a numeric provider id.
 * onHostReady restores saved widgets once the model has finished loading. During restore it purges
 * ids the AppWidgetManager no longer binds, and it skips widgets whose location info is absent,
 * queuing a download instead. Callers check isRestored before acting. Each add or remove of a
 * controller re-checks the pre-Lollipop update service and makes sure the single refresh receiver
 * is registered. onWidgetConfigFinish persists the chosen location before any controller re-reads
 * it.
 */
package app.widgetconfig;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.SparseArray;

import app.check.Assertions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import inspector.InspectorWidgetController;

import app.widget.controller.MiniWidgetController;
import app.widget.controller.NanoWidgetController;

import forecast.ForecastWidgetController;

import clock.ClockWidgetController;

import app.host2.HostApp;

import app.core.AnalyticsFacade;
import app.core.CrashReporter;

import app.prompt.Log2;
import app.prompt.SystemContext;

import app.host.LocationSync;

import app.holder.DeferredQueue;

import app.compat.DeviceUtils;
import util.ResourceUtils;

import yo.app.R;
import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetUpdateService;

public class WidgetHost {
    /**
     * Keyed by app-widget id. A SparseArray keeps its keys in ascending order, so every loop here
     * visits widgets by increasing id. Released controllers may stay in the array, so some loops
     * check isReleased.
     */
    private SparseArray<WidgetController> controllers = new SparseArray<>();
    private Context context;
    /**
     * addController enqueues every widget id it stores.
     */
    public DeferredQueue<Integer> updates = new DeferredQueue<>();
    /**
     * Set only after restoreWidgets returns without throwing. Until then WidgetProvider's update
     * and options handlers return early.
     */
    private boolean restored;
    /**
     * Created lazily and registered at most once; null means no receiver has been registered yet.
     */
    private RefreshReceiver refreshReceiver;

    public WidgetHost(Context context) {
        this.context = context;
    }

    /**
     * A missing extra reads as -1 and is ignored. An id with no controller is reported through the
     * assertion and, if that returns, logged and dropped.
     */
    private void onRefreshIntent(Intent intent) {
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId == -1) {
            return;
        }
        WidgetController controller = controllers.get(widgetId);
        Assertions.assertNotNull(controller, String.format("WidgetController NOT found for widgetId=%d", widgetId));
        if (controller == null) {
            Log2.error("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s", controllers.size(), widgetId, intent));
            return;
        }
        controller.refreshWeather();
    }

    /**
     * The controller is stored first so that validateUpdateService sees a non-zero size and can
     * start the service. Then the receiver is ensured and the id is queued.
     */
    private void addController(int widgetId, WidgetController controller) {
        controllers.put(widgetId, controller);
        validateUpdateService();
        registerRefreshReceiver();
        updates.enqueue(widgetId);
    }

    /**
     * The null check makes repeated calls from addController and removeController register only
     * one receiver.
     */
    private void registerRefreshReceiver() {
        if (refreshReceiver != null) {
            return;
        }
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter("yo.widget.ACTION_REFRESH");
        context.registerReceiver(refreshReceiver, filter);
        if (Log2.isEnabled) {
            Log2.debug("WidgetHost", "registerReceiver: receiver registered");
        }
    }

    /**
     * Provider ids 1 to 4 map to the mini, nano, forecast and inspector controllers. Ids 5 and 6
     * ("clock" and "clock_small" in WidgetProvider.providerNames) share the clock controller. Id
     * 0, -1 or anything above 6 throws.
     */
    public WidgetController createController(Context context, int providerId, WidgetInfo info) {
        if (providerId == 1) {
            return new MiniWidgetController(context, info);
        }
        else if (providerId == 2) {
            return new NanoWidgetController(context, info);
        }
        else if (providerId == 3) {
            return new ForecastWidgetController(context, info);
        }
        else if (providerId == 4) {
            return new InspectorWidgetController(context, info);
        }
        else if (providerId == 5 || providerId == 6) {
            return new ClockWidgetController(context, info);
        }
        else {
            throw new RuntimeException("Unexpected widget provider id: " + providerId);
        }
    }

    /**
     * Returns the first controller, by ascending widget id, whose location id is the literal
     * "#home". Returns null when none matches.
     */
    public WidgetController findHomeController() {
        for (int i = 0; i < controllers.size(); i++) {
            int widgetId = controllers.keyAt(i);
            WidgetController controller = controllers.get(widgetId);
            if ("#home".equals(controller.getWidgetInfo().getLocation().getId())) {
                return controller;
            }
        }
        return null;
    }

    public WidgetController getController(int widgetId) {
        return controllers.get(widgetId);
    }

    /**
     * Copies the non-null controllers into a new list, so callers can change the list without
     * touching the map.
     */
    public List<WidgetController> getControllers() {
        List<WidgetController> list = new ArrayList<>();
        for (int i = 0; i < controllers.size(); i++) {
            int widgetId = controllers.keyAt(i);
            WidgetController controller = controllers.get(widgetId);
            if (controller != null) {
                list.add(controller);
            }
        }
        return list;
    }

    /**
     * Each WidgetSize repeats the same width and height pair. Widths for providers 1, 4, 5 and 6
     * come from dimension resources read through the host's own context. The nano and forecast
     * widths and all heights are constants.
     */
    public WidgetSize getWidgetSize(Context context, int providerId) {
        int size;
        if (providerId == 1) {
            size = ResourceUtils.getDimensionDp(this.context, R.dimen.mini_widget_min_width);
            return new WidgetSize(size, 68, size, 68);
        }
        else if (providerId == 2) {
            return new WidgetSize(58, 68, 58, 68);
        }
        else if (providerId == 3) {
            return new WidgetSize(304, 153, 304, 153);
        }
        else if (providerId == 4) {
            size = ResourceUtils.getDimensionDp(this.context, R.dimen.inspector_widget_min_width);
            return new WidgetSize(size, 145, size, 145);
        }
        else if (providerId == 5) {
            size = ResourceUtils.getDimensionDp(this.context, R.dimen.clock_widget_min_width);
            return new WidgetSize(size, 145, size, 145);
        }
        else if (providerId == 6) {
            size = ResourceUtils.getDimensionDp(this.context, R.dimen.small_clock_widget_min_width);
            return new WidgetSize(size, 58, size, 58);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * An id that is empty after LocationId.stripGn is rejected. Otherwise the WidgetInfo is
     * created if missing, its location and default flag are overwritten, and the config is flushed
     * before any controller re-selects its location.
     */
    public void onWidgetConfigFinish(int providerId, int widgetId, String locationId, boolean setAsHome) {
        if (Log2.isEnabled) {
            Log2.log("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
        if ("".equals(LocationId.stripGn(locationId))) {
            throw new IllegalArgumentException("locationId is an empty string");
        }
        LocationSync host = HostApp.getInstance().getModel();
        WidgetConfig config = host.getWidget();
        WidgetInfo info = config.getWidget(widgetId);
        if (info == null) {
            info = new WidgetInfo(widgetId, providerId, locationId);
            config.addWidget(info);
        }
        info.locationId = locationId;
        info.setEnabledByDefault(setAsHome);
        YoModel.options.invalidate();
        config.markChanged();
        config.flushChanges();
        // Every other unreleased controller re-selects its location after the flush. The
        // configured widget itself is handled last, below.
        int count = controllers.size();
        for (int i = 0; i < count; i++) {
            int id = controllers.keyAt(i);
            if (id == widgetId) {
                continue;
            }
            WidgetController controller = controllers.get(id);
            if (controller.isReleased()) {
                continue;
            }
            controller.selectCurrentLocation();
        }
        // An existing controller only re-selects its location. Otherwise a controller is created
        // only when the location resolves to known info; if it does not, the failure is recorded
        // and nothing is started.
        WidgetController controller = controllers.get(widgetId);
        if (controller != null) {
            controller.selectCurrentLocation();
        }
        else {
            String id = host.getLocationManager().resolveId(locationId);
            if (LocationInfoCollection.getOrNull(id) == null) {
                CrashReporter.setStringKey("locationId", locationId);
                CrashReporter.setStringKey("resolvedId", id);
                CrashReporter.recordException(new IllegalStateException("locationInfo missing"));
                return;
            }
            // Built with the application-wide context from SystemContext, not a caller's context.
            controller = createController(SystemContext.getInstance().getContext(), providerId, info);
            addController(widgetId, controller);
            controller.start();
        }
    }
    /**
     * Same walk as in onWidgetConfigFinish with no id excluded. Released controllers are skipped.
     */
    public void updateAll() {
        int count = controllers.size();
        for (int i = 0; i < count; i++) {
            int id = controllers.keyAt(i);
            WidgetController controller = controllers.get(id);
            if (controller.isReleased()) {
                continue;
            }
            controller.selectCurrentLocation();
        }
    }
    /**
     * If restoreWidgets throws, restored stays false and the provider's update and options
     * handlers keep returning early.
     */
    public void onHostReady() {
        restoreWidgets();
        restored = true;
    }

    /**
     * Must run on the task runner's thread, after the model has finished loading; otherwise it
     * throws.
     */
    private void restoreWidgets() {
        SystemContext.getInstance().getTaskRunner().assertThread();
        LocationSync host = HostApp.getInstance().getModel();
        if (!HostApp.getInstance().isModelFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        WidgetConfig config = host.getWidget();
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        List<WidgetInfo> infos = config.widgets();
        if (Log2.isEnabled) {
            Log2.log("Restoring widets, size=" + infos.size());
        }

        // One map is reused for every analytics event, with its "value" key overwritten each time.
        // widgets_have logs "true" or "false", and the icon set is logged only when widgets exist.
        boolean hasWidgets = infos.size() != 0;
        Map<String, String> properties = new HashMap<>();
        properties.put("value", Boolean.toString(hasWidgets));
        AnalyticsFacade.logEvent("widgets_have", properties);
        if (hasWidgets) {
            properties.put("value", config.getIconSet());
            AnalyticsFacade.logEvent("widgets_icon_set", properties);
        }

        int count;
        List<Integer> removeIds = new ArrayList<>();

        count = infos.size();
        for (int i = 0; i < count; i++) {

            WidgetInfo info = infos.get(i);
            // Widgets with missing location info stay in the config but get no controller. A
            // download is queued so that a later restore can succeed.
            String id = locationManager.resolveId(info.locationId);
            if (LocationInfoCollection.getOrNull(id) == null) {
                CrashReporter.setStringKey("locationId", info.locationId);
                CrashReporter.setStringKey("resolvedId", id);
                CrashReporter.recordException(new IllegalStateException("location info missing, skipped, loading info..."));
                DownloadLocationInfoWorker.download(id, "WidgetHost");
                continue;
            }
            int providerId = info.providerId;
            // A provider id of -1 leaves the entry in the config untouched.
            if (providerId == -1) {
                continue;
            }

            // Ids past the end of providerNames, such as 7, are logged as "?" instead of indexing
            // out of range.
            String providerName = providerId < WidgetProvider.providerNames.length ? WidgetProvider.providerNames[providerId] : "?";
            properties.put("value", providerName);
            AnalyticsFacade.logEvent("widgets_provider", properties);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A null AppWidgetProviderInfo means the system no longer binds this id. Such ids are
            // collected and purged after the loop, not while it walks config.widgets().
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(info.widgetId);
            boolean wigeIdBound = appWidgetInfo != null;
            if (Log2.isEnabled){
                Log2.log("restore widget, id=" + info.widgetId + ", bound=" + wigeIdBound + ", providerId=" + info.providerId);
            }

            if (!wigeIdBound) {
                // widgetId seems to be not bound, we have to remove it here
                removeIds.add(info.widgetId);
                continue;
            }

            // Skips ids that already have a controller, so a second restore does not build
            // duplicates.
            if (getController(info.widgetId) != null) {
                continue;
            }

            // createWidget returns null for provider -1, an existing controller, or missing
            // location info. Only a non-null result is started.
            WidgetController controller = createWidget(SystemContext.getInstance().getContext(), info.providerId, info.widgetId);
            if (controller != null) {
                controller.start();
            }
        }
        count = removeIds.size();
        for (int i = 0; i < count; i++) {
            int id = removeIds.get(i);
            config.removeWidget(id);
            Log2.log("widget purged, id=" + id);
        }
        // The config is flushed only when at least one id was purged.
        if (removeIds.isEmpty()) {
            return;
        }
        host.getWidget().flushChanges();
    }

    /**
     * Registers the controller but does not start it; callers call start. If the config has no
     * entry, a "#home" WidgetInfo is added and persisted by a later flush.
     */
    public WidgetController createWidget(Context context, int providerId, int widgetId) {
        if (Log2.isEnabled) {
            Log2.log("widgetCreated(), widgetId=" + widgetId);
        }
        if (providerId == -1) {
            Log2.warn("WidgetHost.widgetCreated(), providerId is -1, skipped");
            return null;
        }
        WidgetController widgetController = controllers.get(widgetId);
        if (widgetController != null) {
            Log2.warn("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        }
        LocationSync host = HostApp.getInstance().getModel();
        WidgetConfig config = host.getWidget();
        WidgetInfo info = config.getWidget(widgetId);
        if (info == null) {
            info = new WidgetInfo(widgetId, providerId, "#home");
            config.addWidget(info);
        }
        // When location info is missing, a download is queued and null is returned. A WidgetInfo
        // added just above stays in the config.
        String id = host.getLocationManager().resolveId(info.locationId);
        if (LocationInfoCollection.getOrNull(id) == null) {
            CrashReporter.setStringKey("resolvedId", id);
            CrashReporter.recordException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
            DownloadLocationInfoWorker.download(id, "WidgetHost");
            return null;
        }
        WidgetController controller = createController(context, providerId, info);
        addController(widgetId, controller);
        return controller;
    }


    /**
     * Starts every controller that is not yet started, with no isReleased check.
     */
    public void resumeWidgets() {
        int count = controllers.size();
        for (int i = 0; i < count; i++) {
            int widgetId = controllers.keyAt(i);
            WidgetController controller = controllers.get(widgetId);
            if (!controller.isStarted()) {
                controller.start();
            }
        }
    }

    /**
     * Only unmaps the controller; disposing it is left to the caller, as
     * WidgetProvider.removeWidgets does. registerRefreshReceiver does nothing once a receiver
     * exists.
     */
    public void removeController(int widgetId) {
        controllers.remove(widgetId);
        validateUpdateService();
        registerRefreshReceiver();
    }

    /**
     * Below Lollipop, the service is kept running exactly while at least one controller exists.
     * Example: the first add makes the size 1 while the service is stopped, so isRunning is false,
     * toRun is true, and startService is called.
     */
    public void validateUpdateService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        boolean isRunning = DeviceUtils.isServiceRunning(context, WidgetUpdateService.class);
        boolean toRun = controllers.size() != 0;
        Log2.log("WidgetHost.validateWidgetUpdateService(), size=" + controllers.size() + ", isServiceRunning=" + isRunning);
        if (isRunning == toRun) {
            return;
        }

        Intent intent = new Intent(context, WidgetUpdateService.class);
        if (!toRun) {
            context.stopService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Receives the yo.widget.ACTION_REFRESH broadcasts registered above.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log2.isEnabled) {
                Log2.debugFormat("WidgetHost", "onReceive: intent=%s", intent);
            }
            onRefreshIntent(intent);
        }
    }
}
