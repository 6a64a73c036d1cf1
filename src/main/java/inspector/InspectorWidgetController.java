/*
 * Builds the inspector widget's remote views from its layout and fills the description view with
 * the current weather's text for the widget's location. The text has three lines, and the view is
 * coloured through the base controller.
 */
package inspector;

import android.content.Context;
import android.widget.RemoteViews;

import app.widget.controller.BaseWidgetController;
import app.widgetconfig.WidgetInfo;

import yo.app.R;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * The inspector widget's controller: the location's weather with its details (description,
 * feels-like temperature, humidity).
 */
public class InspectorWidgetController extends BaseWidgetController {

    public InspectorWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "InspectorWidgetController");
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = createRemoteViews(R.layout.inspector_widget_layout);
        // A null from createRemoteViews goes straight back to the caller, so no text is set on it.
        if (remoteViews == null) {
            return null;
        }
        MomentWeather weather = widgetInfo.getMomentModel().weather;
        // The description, feels-like and humidity texts are joined with newlines, so one text
        // view shows them as three lines.
        String details = WeatherUtil.formatDescription(weather)
                + "\n" + WeatherUtil.formatFeelsLike(weather)
                + "\n" + WeatherUtil.formatHumidity(weather);
        remoteViews.setTextViewText(R.id.description, details);
        applyTextColor(remoteViews, R.id.description);
        return remoteViews;
    }
}
