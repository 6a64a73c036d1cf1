/*
 * Builds the OkHttp client the app shares and hands it to HttpClientProvider.setClient. The build
 * step adds one interceptor that passes every request to exactly one of two logging interceptors.
 * It then applies the connect, read and write timeouts from NetworkTimeouts.
 */
package yo.lib.mp.model

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import network.HttpClientProvider
import network.NetworkTimeouts
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

object YoModelMpAdapter {
    /**
     * Installs the configured OkHttp client as the app's shared client.
     */
    fun initNetworking() {
        HttpClientProvider.setClient(buildOkHttpClient())
    }

    private fun buildOkHttpClient(): OkHttpClient {
        // On API levels up to Lollipop the INTERNET permission is checked at runtime. A missing
        // grant is only reported to CrashReporter as a non-fatal exception, and the client is
        // still built.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && ContextCompat.checkSelfPermission(AppHolder.application, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            CrashReporter.recordException(IllegalStateException("Internet permission missing"))
        }

        val builder = OkHttpClient.Builder()
        val commonLoggingInterceptor = HttpLoggingInterceptor { message ->
            Logger.log("OkHttp", message)
        }
        // Debug builds log bodies. Non-debug builds with logHeaders set log headers only. All
        // other builds log nothing.
        commonLoggingInterceptor.setLevel(if (BuildConfig.isDebug) HttpLoggingInterceptor.Level.BODY else if (BuildConfig.logHeaders) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE)
        builder.addInterceptor(object : Interceptor {
            // Created with the default constructor, so its output doesn't pass through Logger.log
            // the way the common interceptor's does.
            private val headersInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
                setLevel(HttpLoggingInterceptor.Level.HEADERS)
            }
            // Starts equal to BuildConfig.isDebug. While false, every request uses the common
            // interceptor, whatever its host.
            var isEnabled: Boolean = BuildConfig.isDebug

            override fun intercept(chain: Interceptor.Chain): Response {
                return if (!isEnabled) {
                    commonLoggingInterceptor.intercept(chain)
                } else {
                    val request: Request = chain.request()
                    val url: String = request.url.toString()
                    // Requests to these hosts are logged with headers only
                    if (url.startsWith("https://ml.weatherapp.example/") || url.startsWith("https://comments.weatherapp.example/api")) {
                        // Both branches hand the chain to a logging interceptor, which itself
                        // proceeds with the request, so each request is sent once.
                        headersInterceptor.intercept(chain)
                    } else {
                        commonLoggingInterceptor.intercept(chain)
                    }
                }
            }
        })
        builder
                .connectTimeout(NetworkTimeouts.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(NetworkTimeouts.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(NetworkTimeouts.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        return builder.build()
    }
}
