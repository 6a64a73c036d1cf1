package inspector;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.compat.DisplayUtil;
import app.widget.controller.BaseWidgetController;
import app.widgetconfig.WidgetInfo;
import app.widgetconfig.WidgetSize;

import yo.app.R;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * The inspector widget's controller: the location's weather with its details (description,
 * feels-like temperature, humidity).
 */
public class AppSettings extends BaseWidgetController {

    public AppSettings(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "InspectorWidgetController");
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
        RemoteViews remoteViews = createRemoteViews(width, R.layout.inspector_widget_layout);
        if (remoteViews == null) {
            return null;
        }
        MomentWeather weather = widgetInfo.getMomentModel().weather;
        String details = WeatherUtil.formatDescription(weather)
                + "\n" + WeatherUtil.formatFeelsLike(weather)
                + "\n" + WeatherUtil.formatHumidity(weather);
        remoteViews.setTextViewText(R.id.description, details);
        applyTextColor(remoteViews, R.id.description);
        return remoteViews;
    }
}
