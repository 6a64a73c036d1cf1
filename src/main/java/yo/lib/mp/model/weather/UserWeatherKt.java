/*
 * Shared constants for user-set weather: the six weather ids, the keys used to store a record, a
 * default expiration age and a display label for each id.
 */
package yo.lib.mp.model.weather;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class UserWeatherKt {
    /**
     * 900000 ms is 15 minutes.
     */
    static final long EXPIRATION_AGE_DEFAULT = 900000;
    public static final String ID_WEATHER_CLEAR = "clear";
    public static final String ID_WEATHER_OVERCAST = "overcast";
    public static final String ID_WEATHER_PARTLY_CLOUDY = "partlyCloudy";
    public static final String ID_WEATHER_RAIN = "rain";
    public static final String ID_WEATHER_SNOW = "snow";
    public static final String ID_WEATHER_THUNDERSTORM = "thunderstorm";
    static final String KEY_EXPIRATION_AGE_MS = "expirationAgeMs";
    static final String KEY_GMT_OBSERVED = "gmtObserved";
    static final String KEY_WEATHER = "weather";
    static final String KEY_WEATHER_ID = "weatherId";
    /**
     * Keys are the six ID_WEATHER_* values; any other id has no entry, so a lookup returns null.
     */
    static final Map<String, String> idToDescription = MapsKt.mapOf(TuplesKt.to("rain", "Rain"), TuplesKt.to("overcast", "Overcast"), TuplesKt.to("partlyCloudy", "Partly Cloudy"), TuplesKt.to("clear", "Clear"), TuplesKt.to("thunderstorm", "Thunderstorm"), TuplesKt.to("snow", "Snow"));
}
