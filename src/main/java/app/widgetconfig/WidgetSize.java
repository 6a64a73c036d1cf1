package app.widgetconfig;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;

import java.util.List;

/**
 * A widget's size in dp from its option bundle: in portrait the launcher gives it the minimum
 * width and the maximum height, in landscape the maximum width and the minimum height.
 */
public class WidgetSize {
    public final int portraitWidth;
    public final int portraitHeight;
    public final int landscapeWidth;
    public final int landscapeHeight;
    private final Bundle bundle;

    public WidgetSize(Bundle bundle) {
        this.bundle = bundle;
        portraitWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        portraitHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        landscapeWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        landscapeHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }

    /**
     * A fixed size, with no list of exact sizes.
     */
    public WidgetSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        bundle = null;
        portraitWidth = minWidth;
        portraitHeight = maxHeight;
        landscapeWidth = maxWidth;
        landscapeHeight = minHeight;
    }

    /**
     * The exact sizes the launcher may show the widget at (API 31 and later), else null.
     */
    public List<SizeF> getSizes() {
        if (bundle == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        return bundle.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
    }
}
