/*
 * Retrofit service that posts form-encoded parameters to v2/weather and returns the unparsed
 * response body.
 */
package app.weather;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WeatherApi {
    /**
     * Each map entry is sent as one form field of the request body.
     */
    @FormUrlEncoded
    @POST("v2/weather")
    Call<ResponseBody> fetchWeather(@FieldMap Map<String, String> params);
}
