package app.permission.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import app.access.FileAccessHelper
import app.activity2.StorageAccess
import app.activity2.StorageProvider
import app.activity2.StorageType
import app.compat.DeviceUtils
import app.permission.LocationPermissions

class ContextPermissionChecker(private val context: Context) : StorageProvider() {

    private class PermissionResultChecker : StorageAccess() {
        override fun isOpen(): Boolean = LocationPermissions.hasLocationPermission()

        /**
         * The result is judged from the grant codes alone; the current permission state is read
         * separately through isOpen.
         */
        override fun write(grantResults: IntArray): Boolean = LocationPermissions.isGranted(grantResults)
    }

    class ManifestPermissions {
        /**
         * Every StorageType must map to one manifest name, so a new type fails to compile here
         * until it is added.
         */
        fun toManifestName(permission: StorageType): String = when(permission) {
            StorageType.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            StorageType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
        }
    }

    companion object {
        val INSTANCE = ManifestPermissions()
    }

    override fun canUse(permission: StorageType): Boolean = when(permission) {
        StorageType.STORAGE -> {
            FileAccessHelper.hasPermission(context, INSTANCE.toManifestName(permission))
        }
        // Location is checked through LocationPermissions rather than the manifest name, so it
        // follows that object's rules, which may differ from a plain ACCESS_FINE_LOCATION check.
        StorageType.LOCATION -> {
            LocationPermissions.hasLocationPermission()
        }
    }

    /**
     * Requires the context to be an Activity; any other Context throws ClassCastException.
     */
    override fun canMove(permission: StorageType): Boolean = DeviceUtils.isPermissionPermanentlyDenied(context as Activity,
            INSTANCE.toManifestName(permission))

    override fun getAccess(): StorageAccess = PermissionResultChecker()
}
