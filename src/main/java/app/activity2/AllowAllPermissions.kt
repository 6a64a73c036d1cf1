package app.activity2

/**
 * Every permission is granted, and none is permanently denied.
 */
class AllowAllPermissions : PermissionChecker() {
    public override fun getResultChecker(): GrantResultChecker {
        return GrantedPermissionResult()
    }

    override fun hasPermission(permission: PermissionType): Boolean {
        return true
    }

    override fun isPermanentlyDenied(permission: PermissionType): Boolean {
        return false
    }

    /**
     * The permission is always held, and any grant results grant it.
     */
    internal class GrantedPermissionResult : GrantResultChecker() {
        override fun hasPermission(): Boolean {
            return true
        }

        override fun isGranted(data: IntArray?): Boolean {
            return true
        }
    }
}
