package app.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import app.core.AppHolder
import app.access.FileAccessHelper

object LocationPermissions {
    /** Returns the location permissions to request on the current API level. */
    @JvmStatic
    fun requiredPermissions(): Array<String> {
        val list = mutableListOf<String>()
        list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        // From S on, COARSE is requested too, so a user may grant approximate location only.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Background location is added only on exactly Q, not on later levels.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)) {
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        return list.toTypedArray()
    }

    /**
     * Checks if any required permission is granted from the given list.
     */
    @JvmStatic
    fun isGranted(grants: IntArray?): Boolean {
        // A null or empty result counts as denied.
        if (grants == null || grants.isEmpty()) {
            return false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Assumes the grants array follows the order of requiredPermissions(): index 0 is FINE
            // and, on S and above, index 1 is COARSE, so either grant counts.
            return grants[0] == PackageManager.PERMISSION_GRANTED ||
                grants[1] == PackageManager.PERMISSION_GRANTED
        } else {
            return grants[0] == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Checks whether location permission is granted, considering API levels.
     * On Android 12+ (S), either FINE or COARSE is acceptable.
     * For older versions (<S), FINE is required.
     * Below M no runtime permission is needed.
     */
    fun hasLocationPermission(): Boolean {
        val context = AppHolder.instance.context
        // Below M, permissions are granted at install time, so no runtime check is made.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                FileAccessHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    FileAccessHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            } else {
                FileAccessHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }
}
