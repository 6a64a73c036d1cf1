package auth;

import java.util.Map;

import app.http.Body;
import app.http.HeaderMap;
import app.http.Post;
import app.net.Call;

import yo.comments.google.api.model.TokenResponse;

/**
 * Retrofit-style endpoint that POSTs a raw string body with caller-supplied headers to the "token"
 * path.
 */
public interface TokenApi {
    @Post("token")
    Call<TokenResponse> requestToken(
            @HeaderMap Map<String, String> headers,
            @Body String requestBody
    );
}
