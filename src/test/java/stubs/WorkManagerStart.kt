package stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts WorkManager as Android starts it for the app (the manifest's start-up provider), in the
 * app's main process on a working network, so that work runs when its constraints are met.
 */
fun startWorkManager() {
    runInMainProcess()
    connectNetwork()
    startProviders()
}

/**
 * Android names the process after the package when the manifest names none; Robolectric leaves
 * the name unset, and WorkManager would take this for a secondary process and run nothing.
 */
fun runInMainProcess() {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.processName = app.packageName
}

/** The device's network reaches the internet, as work that needs a network waits for. */
fun connectNetwork() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
