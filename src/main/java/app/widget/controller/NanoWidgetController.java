/*
 * Builds the nano widget's views like the mini controller, but picks the layout from the widget
 * height as well as the theme and font. Before Android S, or without a size list in the options,
 * one layout is filled at the width and height of the current orientation; otherwise each listed
 * size gets its own layout in a size-keyed map. Orientation changes reported by the host
 * invalidate the widget until dispose removes the listener.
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

public class NanoWidgetController extends BaseWidgetController {

    /**
     * Kept so onDisposed can remove the same listener.
     */
    private final HostApp.OrientationListener settingsListener;

    public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "NanoWidgetController");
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
        // Fallback: one view set, with width and height both taken from the current orientation's
        // options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || sizes == null || sizes.isEmpty()) {
            RemoteViews remote;
            int orientation = context.getResources().getConfiguration().orientation;
            boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            int optionWidth;
            int optionHeight;
            if (portrait) {
                optionWidth = widgetSize.portraitWidth;
                optionHeight = widgetSize.portraitHeight;
            } else {
                optionWidth = widgetSize.landscapeWidth;
                optionHeight = widgetSize.landscapeHeight;
            }
            int width = DisplayUtil.dpToPxInt(context, optionWidth);
            remote = createRemoteViews(width, getLayoutIdForHeight(optionHeight));
            return remote;
        }
        Map<SizeF, RemoteViews> views = new HashMap();

        int j = 0;
        while (true) {
            int size = sizes.size();
            if (j >= size) break;
            SizeF sizeObj = sizes.get(j);
            int width = Math.round(DisplayUtil.dpToPx(context, sizeObj.getWidth()));
            // Unlike width, height is only rounded, not converted to pixels; it serves solely to
            // choose the layout.
            int height = Math.round(sizeObj.getHeight());
            RemoteViews remote = createRemoteViews(width, getLayoutIdForHeight(height));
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
        // This size-map constructor is available only from Android S, which the check above
        // ensures here.
        return new RemoteViews(views);
    }

    @Override
    protected void onDisposed() {
        HostApp.getInstance().removeOrientationListener(settingsListener);
        super.onDisposed();
    }

    /**
     * Since getViewIds here always returns a new object, only height, compactness and theme
     * decide. Example: height 70 with bold font on a non-device theme goes plain, then 58, then
     * bold, ending at 58_bold; height 60 with the device theme ends at device_theme.
     */
    protected int getLayoutIdForHeight(int height) {
        // widgets at least 68 high use the "58" layout variants
        boolean useLayout58 = height >= 68;
        int layoutId = R.layout.nano_widget_layout;
        if (getViewIds() != null && useLayout58) {
            layoutId = R.layout.nano_widget_layout_58;
        }
        // Compact settings override the plain choice: the device theme replaces bold, and tall
        // widgets then move to the matching 58 form.
        if (isCompactLayout()) {
            layoutId = R.layout.nano_widget_layout_bold;
            WidgetConfig.Theme theme = getTheme().theme;
            WidgetConfig.Theme deviceTheme = WidgetConfig.Theme.THEME_DEVICE;
            if (theme == deviceTheme) {
                layoutId = R.layout.nano_widget_layout_device_theme;
            }
            if (getViewIds() != null && useLayout58) {
                layoutId = R.layout.nano_widget_layout_58_bold;
                if (getTheme().theme == deviceTheme) {
                    layoutId = R.layout.nano_widget_layout_58_device_theme;
                }
            }
        }
        return layoutId;
    }
}
