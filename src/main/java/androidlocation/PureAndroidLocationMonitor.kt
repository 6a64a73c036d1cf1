/*
 * Turns LocationManager output into the LocationMonitor flow: while monitoring, every update the
 * listener receives is wrapped in a LocationFix and dispatched, and a one-shot task returns the
 * last known fix instead of waiting for a new one. The provider is chosen by provider() each time
 * it is called, so a change of accuracy takes effect only when updates are requested again.
 */
package androidlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import location.LocationFix
import location.LocationMonitor
import location.LocationService
import location.LocationTask
import rs.lib.mp.RsError

/**
 * The device's location from Android's own location service: the network provider, or GPS while
 * high accuracy is asked for.
 */
open class PureAndroidLocationMonitor(context: Context) : LocationMonitor(), LocationService {
    protected val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listener = LocationListener { location: Location -> dispatchLocation(LocationFix(location)) }

    protected open fun provider(): String =
        if (hasHighAccuracyRequests) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    override fun isAvailable(): Boolean = manager.isProviderEnabled(provider())

    override fun buildLocationTask(): LocationTask = LastFixTask()

    override fun onDispose() {
    }

    override fun onHighAccuracyChanged() {
        // Re-registers only while monitoring, so the listener moves to the provider that
        // provider() now picks; when not monitoring, the next start picks it up anyway.
        if (monitoring) {
            onStopMonitoring()
            onStartMonitoring()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartMonitoring() {
        try {
            // Asks for an update every five minutes (5 * 60 * 1000 = 300000 ms) with no minimum
            // distance, delivered on the main thread's looper.
            manager.requestLocationUpdates(provider(), UPDATE_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            dispatchError(RsError("permission", e.message))
        }
    }

    override fun onStopMonitoring() {
        manager.removeUpdates(listener)
    }

    /**
     * One fix: the provider's last known location, null without one or without the permission.
     */
    private inner class LastFixTask : LocationTask() {
        private var fix: LocationFix? = null

        override fun result(): LocationFix? = fix

        @SuppressLint("MissingPermission")
        override fun doStart() {
            fix = try {
                manager.getLastKnownLocation(provider())?.let { LocationFix(it) }
            } catch (e: SecurityException) {
                null
            }
            // Completes inside doStart, so the task never waits for a fresh fix.
            done()
        }
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 5 * 60 * 1000L
    }
}
