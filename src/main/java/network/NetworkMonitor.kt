/*
 * Reports whether the device is online, read from the active network of the connectivity service,
 * and fires onChange when the default network appears or goes. Every accessor calls isOnline(),
 * and its first call builds the lazy manager and registers the callback, so no change is reported
 * before something has asked. Each change posts a dispatch of the newly read Boolean to the thread
 * that TimeUtils.getBackgroundThread() gives.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.core.AppHolder
import app.core.TimeUtils
import rs.lib.mp.event.Signal

/**
 * Whether the device has a network connection. Watches the system's default network from first
 * use and dispatches the new state on the main controller when it changes.
 */
object NetworkMonitor {
    @JvmField
    val onChange = Signal<Any>()

    @JvmStatic
    val instance: NetworkMonitor
        get() = this

    private val connectivityManager: ConnectivityManager? by lazy {
        val manager = AppHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed()

            override fun onLost(network: Network) = changed()
        })
        manager
    }

    private fun changed() {
        TimeUtils.getBackgroundThread().post {
            onChange.dispatch(isOnline())
        }
    }

    @JvmStatic
    fun connectionEvent(): Signal<Any> = onChange

    @JvmStatic
    fun isOnline(): Boolean {
        // A missing service or no active network counts as offline.
        @Suppress("DEPRECATION")
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    val isOnline: Boolean
        @JvmName("online")
        get() = isOnline()

    @JvmStatic
    fun isConnected(): Boolean = isOnline()

    val isConnected: Boolean
        @JvmName("connected")
        get() = isOnline()
}
