/*
 * Declares a Retrofit interface with three HTTP calls: a streamed map tile fetch, a capabilities
 * fetch and a token request. Each returns the raw response body for the caller to parse.
 */
package app.weather.foreca;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ForecaService {

    @Streaming
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    Call<ResponseBody> getTile(
            @Path("z") int zoomLevel,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String timeFormatted,
            @Path("id") int layerId,
            @Header("Authorization") String access_token2
    );

    @GET("api/v1/capabilities")
    Call<ResponseBody> fetchCapabilities(@Header("Authorization") String access_token);

    @POST("authorize/token")
    Call<ResponseBody> login(@Query("user") String user,
                                        @Query("password") String password);
}
