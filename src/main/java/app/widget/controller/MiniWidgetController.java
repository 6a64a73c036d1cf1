/*
 * Builds the mini widget's views on top of the base controller. Before Android S, or when the
 * options list no sizes, it fills one layout at the widget's width for the current orientation;
 * otherwise it fills one layout per listed size and hands the map to RemoteViews so the launcher
 * can pick by size. Orientation changes reported by the host invalidate the widget, and the
 * listener is removed on dispose.
 */
package app.widget.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import app.compat.DisplayUtil;
import app.host2.HostApp;
import app.widgetconfig.WidgetInfo;
import app.widgetconfig.WidgetSize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.app.R;
import yo.widget.WidgetConfig;

public class MiniWidgetController extends BaseWidgetController {

    /**
     * Kept so onDisposed can remove the same listener it added in the constructor.
     */
    private final HostApp.OrientationListener settingsListener;

    public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MiniWidgetController");
        settingsListener = enabled -> onSettingsChanged(enabled);
        HostApp.getInstance().addOrientationListener(settingsListener);
    }

    private void onSettingsChanged(boolean enabled) {
        invalidate();
    }

    @Override
    protected ViewIds getViewIds() {
        ViewIds viewIds = new ViewIds();
        viewIds.backgroundId = R.id.widget_background;
        viewIds.nameId = R.id.location_name;
        viewIds.temperatureId = R.id.temperature;
        viewIds.iconId = R.id.weather_icon;
        return viewIds;
    }

    @Override
    public RemoteViews buildRemoteViews() {
        Bundle bundle = queryWidgetOptions();
        WidgetSize widgetSize = new WidgetSize(bundle);
        List<SizeF> sizes = widgetSize.getSizes();
        // Fallback branch: a single view set for the orientation the device is in now.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || sizes == null || sizes.isEmpty()) {
            RemoteViews remote;
            int orientation = context.getResources().getConfiguration().orientation;
            boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            int optionWidth;
            if (portrait) {
                optionWidth = widgetSize.portraitWidth;
            } else {
                optionWidth = widgetSize.landscapeWidth;
            }
            int width = DisplayUtil.dpToPxInt(context, optionWidth);
            remote = createRemoteViews(width, getLayoutId());
            return remote;
        }
        Map<SizeF, RemoteViews> views = new HashMap();

        int j = 0;
        while (true) {
            int size = sizes.size();
            if (j >= size) break;
            SizeF sizeObj = sizes.get(j);
            // Each size's width is converted from dp to pixels and rounded for text fitting.
            int width = Math.round(DisplayUtil.dpToPx(context, sizeObj.getWidth()));
            RemoteViews remote = createRemoteViews(width, getLayoutId());
            WidgetConfig.Theme theme = getTheme().theme;
            WidgetConfig.Theme deviceTheme = WidgetConfig.Theme.THEME_DEVICE;
            // With the device theme, each view set is nested inside the empty layout's root.
            if (theme == deviceTheme) {
                RemoteViews viewContainer = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                viewContainer.addView(R.id.empty_layout_root, remote);
                remote = viewContainer;
            }
            views.put(sizeObj, remote);
            j++;
        }
        // The size-map constructor exists only from Android S, which the check above ensures on
        // this path.
        return new RemoteViews(views);
    }

    @Override
    protected void onDisposed() {
        // Removes the orientation listener before the base class drops its own listeners.
        HostApp.getInstance().removeOrientationListener(settingsListener);
        super.onDisposed();
    }

    protected int getLayoutId() {
        // The device theme wins over bold, since isCompactLayout is true for both; non-compact
        // settings use the plain layout.
        if (isCompactLayout()) {
            if (getTheme().theme == WidgetConfig.Theme.THEME_DEVICE) {
                return R.layout.mini_widget_layout_device_theme;
            }
            return R.layout.mini_widget_layout_bold;
        } else {
            return R.layout.mini_widget_layout;
        }
    }
}
