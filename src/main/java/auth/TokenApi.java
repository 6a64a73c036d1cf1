/*
 * Declares a Retrofit call that POSTs a raw string body with caller-supplied headers to the
 * relative path token and returns a TokenResponse.
 */
package auth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface TokenApi {
    @POST("token")
    Call<TokenResponse> requestToken(
            @HeaderMap Map<String, String> headers,
            @Body String requestBody
    );
}
