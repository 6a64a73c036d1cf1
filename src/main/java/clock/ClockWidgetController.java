package clock;

import android.content.Context;
import android.widget.RemoteViews;

import app.widget.controller.BaseWidgetController;
import app.widgetconfig.WidgetInfo;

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
    public RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = createRemoteViews(R.layout.clock_widget_layout);
        if (remoteViews == null) {
            return null;
        }
        applyTextColor(remoteViews, R.id.clock);
        return remoteViews;
    }
}
