/*
 * Answers permission checks for one activity: each PermissionType is turned into a manifest name
 * by the shared ManifestPermissions mapping and checked against the activity, while the
 * grant-result checker comes from the wrapped delegate.
 */
package app.permission.ui

import android.app.Activity
import app.access.FileAccessHelper
import app.activity2.GrantResultChecker
import app.activity2.PermissionChecker
import app.activity2.PermissionType
import app.compat.DeviceUtils
import java.lang.ref.WeakReference

class ActivityPermissionChecker(activity: Activity, private val myDelegate: PermissionChecker) : PermissionChecker() {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * The activity is held weakly, so reading it after it has been collected throws
     * IllegalStateException from checkNotNull.
     */
    private val activity: Activity
            get() = checkNotNull(activityRef.get())

    override fun hasPermission(permission: PermissionType): Boolean = FileAccessHelper.hasPermission(activity,
            ContextPermissionChecker.INSTANCE.toManifestName(permission))

    override fun isPermanentlyDenied(permission: PermissionType): Boolean = DeviceUtils.isPermissionPermanentlyDenied(activity,
            ContextPermissionChecker.INSTANCE.toManifestName(permission))

    override fun getResultChecker(): GrantResultChecker = myDelegate.resultChecker
}
