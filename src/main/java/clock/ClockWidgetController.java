package clock;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.compat.DisplayUtil;
import app.widget.controller.BaseWidgetController;
import app.widgetconfig.WidgetInfo;
import app.widgetconfig.WidgetSize;

import yo.app.R;

/**
 * The clock widgets (large and small): the time, kept by the launcher's clock view, over the
 * location's weather.
 */
public class ClockWidgetController extends BaseWidgetController {

    public ClockWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ClockWidgetController");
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
        int width = DisplayUtil.dpToPxInt(context, widgetSize.portraitWidth);
        RemoteViews remoteViews = createRemoteViews(width, R.layout.clock_widget_layout);
        if (remoteViews == null) {
            return null;
        }
        applyTextColor(remoteViews, R.id.clock);
        return remoteViews;
    }
}
