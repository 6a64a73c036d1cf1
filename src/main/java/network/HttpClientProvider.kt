package network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Gives the app's HTTP clients: one shared client for the web services, or a new one built from
 * it, sharing its connection pool and threads.
 */
object HttpClientProvider {
    private var sharedClient: OkHttpClient? = null

    fun getClient(): OkHttpClient {
        return sharedClient ?: OkHttpClient.Builder()
            .connectTimeout(NetworkTimeouts.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(NetworkTimeouts.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(NetworkTimeouts.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build().also { sharedClient = it }
    }

    /**
     * Installs the app's configured client (YoModelMpAdapter.initNetworking) as the shared one.
     */
    fun setClient(client: OkHttpClient) {
        sharedClient = client
    }

    fun create(): OkHttpClient = getClient().newBuilder().build()
}
