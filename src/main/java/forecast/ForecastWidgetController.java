/*
 * Builds the forecast widget's RemoteViews on top of BaseWidgetController. It inflates
 * forecast_widget_layout, writes the weather description of the widget's moment model into the
 * description view, and applies the widget's text colour to that view.
 */
package forecast;

import android.content.Context;
import android.widget.RemoteViews;

import app.widget.controller.BaseWidgetController;
import app.widgetconfig.WidgetInfo;

import yo.app.R;

/**
 * The forecast widget: the location's weather at its own width, with the weather description
 * below the temperature.
 */
public class ForecastWidgetController extends BaseWidgetController {

    public ForecastWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ForecastWidgetController");
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = createRemoteViews(R.layout.forecast_widget_layout);
        // A null from createRemoteViews is returned as is, and no text is set.
        if (remoteViews == null) {
            return null;
        }
        remoteViews.setTextViewText(R.id.description, yo.lib.mp.model.weather.WeatherUtil.formatDescription(widgetInfo.getMomentModel().weather));
        applyTextColor(remoteViews, R.id.description);
        return remoteViews;
    }
}
