package app.permission.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import app.access.FileAccessHelper
import app.activity2.GrantResultChecker
import app.activity2.PermissionChecker
import app.activity2.PermissionType
import app.compat.DeviceUtils
import app.permission.LocationPermissions

class ContextPermissionChecker(private val context: Context) : PermissionChecker() {

    private class PermissionResultChecker : GrantResultChecker() {
        override fun hasPermission(): Boolean = LocationPermissions.hasLocationPermission()

        /**
         * The result is judged from the grant codes alone; the current permission state is read
         * separately through hasPermission.
         */
        override fun isGranted(grantResults: IntArray): Boolean = LocationPermissions.isGranted(grantResults)
    }

    class ManifestPermissions {
        /**
         * Every PermissionType must map to one manifest name, so a new type fails to compile here
         * until it is added.
         */
        fun toManifestName(permission: PermissionType): String = when(permission) {
            PermissionType.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            PermissionType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
        }
    }

    companion object {
        val INSTANCE = ManifestPermissions()
    }

    override fun hasPermission(permission: PermissionType): Boolean = when(permission) {
        PermissionType.STORAGE -> {
            FileAccessHelper.hasPermission(context, INSTANCE.toManifestName(permission))
        }
        // Location is checked through LocationPermissions rather than the manifest name, so it
        // follows that object's rules, which may differ from a plain ACCESS_FINE_LOCATION check.
        PermissionType.LOCATION -> {
            LocationPermissions.hasLocationPermission()
        }
    }

    /**
     * Requires the context to be an Activity; any other Context throws ClassCastException.
     */
    override fun isPermanentlyDenied(permission: PermissionType): Boolean = DeviceUtils.isPermissionPermanentlyDenied(context as Activity,
            INSTANCE.toManifestName(permission))

    override fun getResultChecker(): GrantResultChecker = PermissionResultChecker()
}
