/*
 * Exchanges an OAuth authorization code for a token at Google's token endpoint. One Retrofit
 * service is built per instance, with a scalars converter for the raw form body and a kotlinx JSON
 * converter for the reply. requestToken blocks until the reply arrives, logs the status, and
 * returns the parsed body or null.
 */
package auth

import app.prompt.Log2
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import network.HttpClientProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.google.api.model.TokenResponse

class GoogleWebClient {
    private val webService: TokenApi = Retrofit.Builder()
        .client(HttpClientProvider.getClient())
        .baseUrl("https://oauth2.googleapis.com/")
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(Json(builderAction = JsonSettings).asConverterFactory("application/json".toMediaType()))
        .build().create(TokenApi::class.java)

    /**
     * Ignoring unknown keys and lenient parsing let extra or loosely formatted fields in the token
     * reply decode without an exception.
     */
    private object JsonSettings : (JsonBuilder) -> Unit {
        override fun invoke(value: JsonBuilder) {
            value.ignoreUnknownKeys = true
            value.isLenient = true
        }
    }

    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        val token = webService.requestToken(
            mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "Accept" to "application/json"
            ), "code=${code}&client_id=${clientId}&redirect_uri=&grant_type=authorization_code&client_secret=${clientSecret}"
        )
        // execute() runs the call synchronously on the calling thread.
        val token1 = token.execute()
        Log2.debug("GoogleWebClient", "token: reponse code=" + token1.code())
        if (!token1.isSuccessful()) {
            token1.errorBody()?.let {
                Log2.debug("GoogleWebClient", "token: error " + it.string())
            }
            // Any non-2xx status ends here with null, after the error body is logged.
            return null
        }
        return token1.body()
    }

}
