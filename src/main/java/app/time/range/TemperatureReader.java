/*
 * Reads the temperature of an interval's weather as a boxed Float, giving null instead of a number
 * when the value is NaN.
 */
package app.time.range;

import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

public final class TemperatureReader {

    public static final Float getTemperature(WeatherInterval interval) {
        return readTemperature(interval);
    }

    private static final Float readTemperature(WeatherInterval interval) {
        YoNumber temperature = interval.getWeather().temperature;
        if (temperature.isNan()) {
            return null;
        }
        return temperature.value;
    }
}
