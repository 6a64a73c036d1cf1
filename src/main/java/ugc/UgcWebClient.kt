/*
 * Posts a map of form fields to a weather endpoint and reports success or failure to one listener.
 * The constructor builds a Retrofit service over the shared HTTP client, using the debug server on
 * beta builds and lenient JSON parsing. postWeather enqueues the call without blocking and returns
 * a handle that can cancel it. Both callbacks post the result to a background thread. The listener
 * is read only when that post runs, so the result goes to whichever listener is set at that
 * moment.
 */
package ugc

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.prompt.Log2
import app.util.GeoUtils
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import app.weather.WeatherApi
import yo.lib.mp.model.options.DebugOptions

class UgcWebClient {
    private val webService: WeatherApi

    /**
     * The call returns at once, and the outcome arrives later through listener.
     */
    fun postWeather(fields: Map<String, String>): Cancellable {
        Log2.info("UgcWebClient", "postWeather: fields=${fields.size}")
        GeoUtils.flushWorker()
        val call = webService.fetchWeather(fields)
        val cancellable = CancellableCall(call)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                Logger.logException(t)
                // No retry is made. Any transport error, or a cancelled call, reaches the listener
                // as false.
                TimeUtils.getBackgroundThread().post { listener?.invoke(false) }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Log2.info("UgcWebClient", "postWeather: response code=${response.code()}")
                // isSuccessful is true only for codes 200 to 299, so a 404 reports false even
                // though a response arrived.
                TimeUtils.getBackgroundThread().post { listener?.invoke(response.isSuccessful) }
            }

        })

        return cancellable
    }

    /**
     * If this is null when the callback runs, the result is dropped.
     */
    var listener: ((success: Boolean) -> Unit)? = null

    init {
        // Beta builds post to the server that the debug options name, as the weather requests do.
        val debugServerUrl = if (BuildConfig.isBeta) DebugOptions.serverUrl else null
        val baseUrl = debugServerUrl ?: "https://ugc.weatherapp.example"
        val jsonConverter = Json {
            isLenient = true
            // Extra fields in a JSON reply are skipped rather than failing the parse.
            ignoreUnknownKeys = true
        }

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(jsonConverter.asConverterFactory("application/json".toMediaType()))
            .client(HttpClientProvider.getClient())
            .build()
        webService = retrofit.create(WeatherApi::class.java)
    }

    interface Cancellable {
        fun cancel()
    }

    /**
     * Retrofit delivers a cancelled enqueued call to onFailure, so cancelling still tells the
     * listener false.
     */
    class CancellableCall(private val call: Call<ResponseBody>) : Cancellable {
        override fun cancel() {
            call.cancel()
        }
    }
}
