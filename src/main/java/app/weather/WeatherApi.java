package app.weather;

import http.ResponseContent;

import java.util.Map;

import client.ApiCall;

import annotations.FormFields;
import annotations.FormEncoded;
import annotations.Post;

/**
 * Each call sends params as form fields in a POST to v2/weather.
 */
public interface WeatherApi {
    @FormEncoded
    @Post("v2/weather")
    ApiCall<ResponseContent> fetchWeather(@FormFields Map<String, String> params);
}
