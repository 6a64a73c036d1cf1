package app.permission

import app.activity2.PermissionResultCallback
import app.activity2.PermissionType

/**
 * A request for permissions that a screen shows to the user: which permissions, the request code
 * the answer comes back with, the rationale to show, and the callback that gets the grant results.
 */
class PermissionDialogState(@JvmField val permissions: Array<PermissionType>) {
    @JvmField
    var requestCode = 0

    @JvmField
    var rationale: String? = null

    @JvmField
    var callback: PermissionResultCallback? = null

    fun copy(): PermissionDialogState {
        val result = PermissionDialogState(permissions)
        result.requestCode = requestCode
        result.rationale = rationale
        result.callback = callback
        return result
    }
}
