package network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Gives the app's HTTP clients: one shared client for the web services, or a new one built from
 * it, sharing its connection pool and threads.
 */
object HttpClientProvider {
    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun getClient(): OkHttpClient = sharedClient

    fun create(): OkHttpClient = sharedClient.newBuilder().build()
}
