/*
 * Wraps an Android Location and exposes its accuracy, altitude, coordinates and time as read-only
 * properties read live from it.
 */
package location

import android.location.Location

class LocationFix(val native: Location) {
    val accuracy: Float
        get() = native.accuracy

    val altitude: Double
        get() = native.altitude

    val latitude: Double
        get() = native.latitude

    val longitude: Double
        get() = native.longitude

    val time: Long
        get() = native.time
}
