/*
 * Base for weather widgets whose views show a location name, a temperature and a weather icon over
 * a background. onStart invalidates and subscribes to the moment model and the host's widget
 * events, and onDisposed removes the same listeners; each event only calls invalidate.
 * onUpdateViews builds the views through buildRemoteViews, which subclasses supply, and pushes
 * them to AppWidgetManager. createRemoteViews fills a given layout for a given pixel width and
 * returns null when the location is unknown.
 */
package app.widget.controller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.compat.DisplayUtil;
import app.host2.HostApp;
import app.prompt.Log2;
import app.style.RemoteViewStyler;
import app.widget.MiniWidgetLayout;
import app.widget2.WidgetRemoteViews;
import app.widgetconfig.WidgetInfo;
import app.widgetconfig.WidgetSize;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;

import yo.app.R;

public abstract class BaseWidgetController extends WidgetController {

    private EventListener updateListener;
    private EventListener dayChangeListener;

    public BaseWidgetController(Context context, WidgetInfo widgetInfo, String logTag) {
        super(context, widgetInfo, logTag);
        // Listeners are kept in fields so onDisposed can remove the very instances onStart added.
        updateListener = (EventListener<Event2>) event -> onWeatherChanged(event);
        dayChangeListener = (EventListener<Event2>) event -> onTimeChanged(event);

        // This call runs inside the superclass constructor, so an override of
        // onWidgetOptionsChanged sees subclass fields not yet assigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            onWidgetOptionsChanged(queryWidgetOptions());
        }
    }

    private void onWeatherChanged(Event2 e) {
        invalidate();
    }

    private void onTimeChanged(Event2 e) {
        invalidate();
    }

    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        invalidate();
    }

    /**
     * Refreshes only when there is widget info, the widget is visible and the intent carries a
     * locationId extra; otherwise it returns after the inherited handling.
     */
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (widgetInfo == null) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        sendRefreshIntent();
    }

    protected RemoteViews createRemoteViews(int availableWidth, int layoutId) {
        String locationId = widgetInfo.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.get(locationId);
        // An unknown location is logged and yields null, so callers must handle a missing view
        // set.
        if (info == null) {
            Log2.warn(getLogTag(), "info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        MomentWeather weather = widgetInfo.getMomentModel().weather;
        if (Log2.debugEnabled) {
            Log2.debug(getLogTag(), "location name=" + info.formatTitleWithSubtitle());
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        ViewIds viewIds = getViewIds();
        WidgetConfig config = getTheme();
        // The device theme keeps the layout's own background; other themes have it redrawn,
        // reflecting whether the widget is refreshing.
        if (config.theme != WidgetConfig.Theme.THEME_DEVICE) {
            WidgetRemoteViews.updateBackground(remoteViews, viewIds.backgroundId, getTheme(), widgetInfo.isRefreshing());
        }
        remoteViews.setTextViewText(viewIds.nameId, info.formatTitle());
        applyTextColor(remoteViews, viewIds.nameId);
        String temperatureText = WeatherUtil.formatTemperature(weather, false, false);
        remoteViews.setTextViewText(viewIds.temperatureId, temperatureText);
        // Text size mode 1 sizes the temperature text from the pixel width given by the caller;
        // other modes keep the layout's size.
        if (getWidgetInfo().getSettings().textSizeMode == 1) {
            // fit the temperature text into the available width
            MiniWidgetLayout layout = new MiniWidgetLayout();
            layout.text = temperatureText;
            layout.availableWidth = availableWidth;
            layout.computeSize();
            RemoteViewStyler.setTextSizeDip(remoteViews, viewIds.temperatureId, layout.getResultSize());
        }
        applyTextColor(remoteViews, viewIds.temperatureId);
        String iconSet = config.resolveIconSet(context);
        WidgetRemoteViews.updateWeatherIcon(remoteViews, viewIds.iconId, iconSet, widgetInfo.getMomentModel());
        // Tapping the background fires the widget update intent.
        PendingIntent pendingIntent = createWidgetUpdateIntent();
        remoteViews.setOnClickPendingIntent(viewIds.backgroundId, pendingIntent);
        return remoteViews;
    }

    /**
     * Compact means bold font or the device theme; subclasses pick bold or device-theme layouts
     * from it.
     */
    protected boolean isCompactLayout() {
        WidgetConfig config = getTheme();
        return config.boldFont || config.theme == WidgetConfig.Theme.THEME_DEVICE;
    }

    /**
     * Unsubscribes with removeListener on the moment model and remove on the widget events,
     * mirroring the adds in onStart.
     */
    @Override
    protected void onDisposed() {
        widgetInfo.getMomentModel().onChange.removeListener(updateListener);
        HostApp.getInstance().getWidgetEvents().onChange.remove(dayChangeListener);
    }

    @Override
    protected void onStart() {
        invalidate();
        widgetInfo.getMomentModel().onChange.addListener(updateListener);
        HostApp.getInstance().getWidgetEvents().onChange.add(dayChangeListener);
    }

    @Override
    protected void onUpdateViews() {
        // Skips updates while the widget events object is absent, since onStart subscribes to it.
        if (HostApp.getInstance().getWidgetEvents() == null) {
            return;
        }
        RemoteViews remoteViews = buildRemoteViews();
        // A null result leaves the widget as it was shown.
        if (remoteViews == null) {
            return;
        }
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), remoteViews);
    }

    /**
     * The ids that the widget layouts share; a layout with other ids overrides this.
     */
    protected ViewIds getViewIds() {
        ViewIds viewIds = new ViewIds();
        viewIds.backgroundId = R.id.widget_background;
        viewIds.nameId = R.id.location_name;
        viewIds.temperatureId = R.id.temperature;
        viewIds.iconId = R.id.weather_icon;
        return viewIds;
    }

    /**
     * The views of the layout at the widget's portrait width; null as createRemoteViews(width,
     * layoutId) gives it.
     */
    protected RemoteViews createRemoteViews(int layoutId) {
        // Reads the current options and converts the portrait width from dp to pixels before
        // filling the layout.
        WidgetSize widgetSize = new WidgetSize(queryWidgetOptions());
        return createRemoteViews(DisplayUtil.dpToPxInt(context, widgetSize.portraitWidth), layoutId);
    }

    /**
     * Empty hook, first called from the constructor on Jelly Bean and later.
     */
    protected void onWidgetOptionsChanged(Bundle bundle) {}

    /**
     * Resource ids of the four views that createRemoteViews fills.
     */
    protected class ViewIds {
        public int backgroundId;
        public int nameId;
        public int temperatureId;
        public int iconId;
    }
}
