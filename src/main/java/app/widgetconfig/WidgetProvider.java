/*
 * A base AppWidgetProvider fixed to one provider id, which WidgetHost uses to pick the controller
 * type for new widgets. Each system callback hands its work to HostApp.loadModel as a callback
 * rather than acting at once. Updates create or start controllers through the shared WidgetHost,
 * and deletions dispose them and drop their WidgetInfo from WidgetConfig. Other broadcasts
 * carrying a widget id go to the matching controller. The update and options paths return early
 * until the host has restored its widgets.
 */
package app.widgetconfig;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.host2.HostApp;

import app.host.LocationSync;

import app.core.CrashReporter;

import app.prompt.Log2;
import app.prompt.SystemContext;

import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Indexed by provider id; index 0, "empty", has no controller in WidgetHost.createController.
     */
    public static String[] providerNames = new String[]{"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};
    /**
     * Set once by a subclass through the protected constructor. It is passed to createWidget for
     * ids the host has no controller for.
     */
    protected int providerId;

    protected WidgetProvider(int providerId) {
        if (Log2.isEnabled) {
            Log2.log("WidgetProvider(), providerId=" + providerId);
        }
        this.providerId = providerId;
    }

    /**
     * The four size options are read only for logging; the controller receives the whole bundle.
     * Nothing happens before restore or for an id without a controller.
     */
    public void applyWidgetOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetHost widgetHost = HostApp.getInstance().getWidgetHost();
        if (!widgetHost.isRestored()) {
            return;
        }
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (Log2.isEnabled) {
            Log2.log("onAppWidgetOptionsChanged(), minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight + ", density=" + metrics.density);
        }
        WidgetController widgetController = widgetHost.getController(appWidgetId);
        if (widgetController != null) {
            widgetController.onOptionsChanged(newOptions);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The options are applied inside the callback passed to loadModel, not during this call.
        HostApp.getInstance().loadModel(() -> applyOptionsChanged(context, appWidgetManager, appWidgetId, newOptions));
    }

    private void applyOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        applyWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        HostApp.getInstance().loadModel(() -> handleDeleted(context, appWidgetIds));
    }

    private void handleDeleted(Context context, int[] appWidgetIds) {
        removeWidgets(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log2.isEnabled) {
            Log2.logFormat("WidgetProvider", "onReceive: %s", intent);
        }
        // AppWidgetProvider's onReceive dispatches standard widget actions to onUpdate, onDeleted
        // and the other callbacks. The same intent then also reaches handleCustomIntent.
        super.onReceive(context, intent);

        HostApp.getInstance().loadModel(() -> handleReceived(context, intent));
    }

    private void handleReceived(Context context, Intent intent) {
        handleCustomIntent(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        HostApp.getInstance().loadModel(() -> handleUpdate(context, appWidgetManager, appWidgetIds));
    }

    private void handleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Nothing happens without extras. Bundle.getInt returns 0 when EXTRA_APPWIDGET_ID is absent.
     * The remove action goes through onDeleted, which again waits on loadModel before removing.
     */
    private void handleCustomIntent(Context context, Intent intent) {
        WidgetHost widgetHost = HostApp.getInstance().getWidgetHost();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

        if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(intent.getAction())) {
            onDeleted(context, new int[]{widgetId});
            return;
        }

        WidgetController widgetController = widgetHost.getController(widgetId);
        Log2.log("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + widgetController);
        if (widgetController != null) {
            // When location info is missing, a download is queued and the intent is dropped
            // instead of reaching the controller.
            String id = widgetController.getWidgetInfo().getLocation().getResolvedId();
            if (LocationInfoCollection.getOrNull(id) == null) {
                CrashReporter.setStringKey("resolvedId", id);
                CrashReporter.recordException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
                DownloadLocationInfoWorker.download(id, "WidgetProvider");
                return;
            }
            widgetController.handleIntent(intent);
        }
    }

    /**
     * For each id, the controller is unmapped from the host, disposed, dropped from the config and
     * unregistered as an orientation listener if it is one. The config is flushed once after the
     * loop, even when no id matched.
     */
    public void removeWidgets(Context context, int[] appWidgetIds) {
        if (Log2.isEnabled) {
            Log2.log("WidgetProvider.onDeleted()");
        }
        LocationSync host = HostApp.getInstance().getModel();
        WidgetConfig config = host.getWidget();
        WidgetHost widgetHost;
        WidgetController widgetController;
        for (int appWidgetId : appWidgetIds) {
            if (Log2.isEnabled) {
                Log2.log("widget deleted, id=" + appWidgetId);
            }
            widgetHost = HostApp.getInstance().getWidgetHost();
            widgetController = widgetHost.getController(appWidgetId);
            if (widgetController == null) {
                Log2.warn("WidgetProvider.onDeleted(), widgetController not found for id=" + appWidgetId + ", skipped");
                // An unknown id is skipped, and later ids in the array are still removed.
                continue;
            }
            widgetHost.removeController(appWidgetId);
            widgetController.dispose();
            config.removeWidget(appWidgetId);
            if (widgetController instanceof HostApp.OrientationListener) {
                HostApp.getInstance().removeOrientationListener((HostApp.OrientationListener) widgetController);
            }
        }
        config.flushChanges();
        YoModel.options.invalidate();
    }

    /**
     * Ids without a controller get one from createWidget with this provider's id, which may add a
     * "#home" WidgetInfo. New controllers are started; already started ones update unless a
     * refresh is in progress. The final flush persists any WidgetInfo added here.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHost widgetHost = HostApp.getInstance().getWidgetHost();
        if (!widgetHost.isRestored()) {
            return;
        }
        if (Log2.isEnabled) {
            Log2.log("WidgetProvider.onUpdateAfterHostReady(), Host=" + HostApp.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
        }
        WidgetController widgetController;
        for (int appWidgetId : appWidgetIds) {
            widgetController = widgetHost.getController(appWidgetId);
            if (widgetController == null) {
                widgetController = widgetHost.createWidget(SystemContext.getInstance().getContext(), providerId, appWidgetId);
                if (widgetController == null) {
                    Log2.log("widgetController is null, skipped");
                    // Only this id is skipped; later ids in this update are still started.
                    continue;
                }
            }
            if (widgetController.isStarted()) {
                widgetController.updateIfNotRefreshing();
            }
            else {
                widgetController.start();
                if (Log2.isEnabled) {
                    Log2.log("WidgetProvider.onUpdate(), widgetId=" + appWidgetId);
                }
            }
        }
        HostApp.getInstance().getModel().getWidget().flushChanges();
    }
}
