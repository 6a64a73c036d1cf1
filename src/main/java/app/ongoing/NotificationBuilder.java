/*
 * Turns the weather holder's current moment into notification content. apply reads the moment
 * weather and the location's info from the holder, formats the temperature, title and description,
 * and writes them into a custom RemoteViews layout and into the builder's standard fields. The
 * caller owns the builder.
 */
package app.ongoing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.compat.PendingIntentKt;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * Fills the ongoing notification from the weather holder: the home location's temperature in the
 * title and in the custom view, the weather description as the text; a tap opens the app.
 */
class NotificationBuilder {
    private final Context context;
    private final WeatherHolder weatherHolder;
    private boolean forecastEnabled;
    private int selectedItemId;

    NotificationBuilder(Context context, WeatherHolder weatherHolder) {
        this.context = context;
        this.weatherHolder = weatherHolder;
    }

    public void setForecastEnabled(boolean forecastEnabled) {
        this.forecastEnabled = forecastEnabled;
    }

    public void setSelectedItemId(int selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    public void apply(NotificationCompat.Builder builder) {
        MomentWeather weather = weatherHolder.getMomentModel().weather;
        String temperature = WeatherUtil.formatTemperature(weather, false, false);
        LocationInfo info = weatherHolder.getLocation().getInfo();
        // A location without info gives an empty title, so the content title becomes the
        // temperature followed by a single space.
        String title = info == null ? "" : info.formatTitle();
        String description = WeatherUtil.formatDescription(weather);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
        views.setTextViewText(R.id.temperature, temperature);
        views.setTextViewText(R.id.location_name, title);
        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_yowindow_transparent);

        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        // The custom view and the standard title carry the same temperature and location strings.
        builder.setContentTitle(temperature + " " + title);
        builder.setContentText(description);
        builder.setContent(views);

        // getLaunchIntentForPackage returns null when the package has no launcher entry. In that
        // case the notification gets no tap action. FLAG_UPDATE_CURRENT lets a matching pending
        // intent with request code 0 take this intent's extras.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            builder.setContentIntent(PendingIntentKt.getActivityPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
