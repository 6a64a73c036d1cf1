/*
 * Wraps a Retrofit service for three blocking radar calls: login, capabilities and tile fetch. The
 * service is built once in the constructor from baseUrl, a lenient JSON converter and the provided
 * HTTP client. authenticate and getCapabilities decode the body as UTF-8 and parse it with
 * JsonHelpers, returning null when the body is missing or is not valid JSON. While an override is
 * set, those two methods return the override's data instead, but getTile always uses the network.
 */
package app.weather.foreca

import app.core.CrashReporter
import app.prompt.Log2
import foreca.ForecaOverride
import network.HttpClientProvider
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import rs.lib.mp.json.JsonHelpers
import rs.weather.radar.foreca.model.AuthenticationData
import rs.weather.radar.foreca.model.CapabilitiesData
import java.io.IOException
import java.nio.charset.Charset

class ForecaRetrofitWebClient(baseUrl: String) {
    /**
     * authenticate and getCapabilities copy this into a local once, so the null check and the
     * later use see the same instance.
     */
    private var overrideClient: ForecaOverride? = null
    private val service: ForecaService

    init {
        // ignoreUnknownKeys keeps decoding from failing when a response has extra fields.
        val json = Json{
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

        val mediaType = "application/json".toMediaType()
        // checkNotNull makes a null client from HttpClientProvider fail here at construction, not
        // later inside Retrofit.
        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(json.asConverterFactory(mediaType))
                .client(checkNotNull(HttpClientProvider.create()))
                .build()

        service = retrofit.create(ForecaService::class.java)
    }

    /**
     * Used only to read error bodies. Any exception becomes null, so the error logging cannot
     * throw.
     */
    private fun decodeBody(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * getTile calls this only for code 400. The error body is read in full. If it contains
     * "Invalid date format" (case-sensitive), the URL and text are logged and reported as a
     * non-fatal exception. Whatever the body says, an empty array is returned.
     */
    @Throws(IOException::class)
    private fun handleTileErrorResponse(request: Request, response: Response<ResponseBody>): ByteArray {
        if (response.code() == 400) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                val responseString = decodeBody(errorBody.bytes())
                val isInvalidDateFormat = responseString != null && responseString.contains("Invalid date format", false)
                if (isInvalidDateFormat) {
                    Log2.log("ForecaRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $responseString")
                    CrashReporter.recordException(IllegalArgumentException(responseString))
                }
            }
        }
        return ByteArray(0)
    }

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        val override = this.overrideClient
        if (override == null) {
            val call = checkNotNull(service.login(login, password))
            val response = call.execute()
            Log2.info("ForecaRetrofitWebClient", "authenticate: resp code=${response.code()}")
            // A failed response has no body here, so a rejected login gives null instead of an
            // exception. An IOException from execute still propagates.
            val body = response.body() ?: return null
            val jsonElement = JsonHelpers.tryParseElement(String(body.bytes(), Charset.forName("utf-8"))) ?: return null
            return AuthenticationData.parseJson(jsonElement)
        }
        return override.authentication()
    }

    @Throws(IOException::class)
    fun getCapabilities(authHeader: String): CapabilitiesData? {
        val override = this.overrideClient
        if (override == null) {
            val call = checkNotNull(service.fetchCapabilities(authHeader))
            Log2.info("ForecaRetrofitWebClient", "getCapabilities: ${call.request().url}")
            val response = call.execute()
            Log2.info("ForecaRetrofitWebClient", "getCapabilities: resp code=${response.code()}")
            val body = response.body() ?: return null
            val jsonElement = JsonHelpers.tryParseElement(String(body.bytes(), Charset.forName("utf-8"))) ?: return null
            return CapabilitiesData.parseJson(jsonElement)
        }
        return override.capabilities()
    }

    @Throws(IOException::class)
    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, id: Int, authHeaderValue: String): ByteArray? {
        val call = checkNotNull(service.getTile(z, x, y, requestTimeString, id, authHeaderValue))
        Log2.info("YoRadar::ForecaWebClient", "getTile: ${call.request().url}")
        val response = call.execute()
        Log2.info("YoRadar::ForecaWebClient", "getTile: resp code=${response.code()} for x=$x, y=$y, z=$z, id=$id  $requestTimeString")
        val body = response.body()
        // There are three outcomes. A 400 gives ByteArray(0), any other failure or a missing body
        // gives null, and a success gives the body bytes. For example, a 500 gives null, not an
        // empty array.
        return if (!response.isSuccessful || body == null) {
            if (response.code() == 400) {
                handleTileErrorResponse(call.request(), response)
            } else {
                val errorBody = response.errorBody()
                Log2.info("YoRadar::ForecaWebClient", "getTile: error=${errorBody ?: ""}")
                null
            }
        } else {
            body.bytes()
        }
    }

    /**
     * Setting null sends authenticate and getCapabilities back to the network.
     */
    fun setOverrideClient(client: ForecaOverride?) {
        this.overrideClient = client
    }
}
