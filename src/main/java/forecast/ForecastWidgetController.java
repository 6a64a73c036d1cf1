package forecast;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.widget.controller.BaseWidgetController;
import app.widgetconfig.WidgetInfo;
import app.widgetconfig.WidgetSize;
import app.compat.DisplayUtil;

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
        RemoteViews remoteViews = createRemoteViews(width, R.layout.forecast_widget_layout);
        if (remoteViews == null) {
            return null;
        }
        remoteViews.setTextViewText(R.id.description, yo.lib.mp.model.weather.WeatherUtil.formatDescription(widgetInfo.getMomentModel().weather));
        applyTextColor(remoteViews, R.id.description);
        return remoteViews;
    }
}
