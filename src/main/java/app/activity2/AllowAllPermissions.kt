package app.activity2

/**
 * Every permission is granted, and none is permanently denied.
 */
class AllowAllPermissions : PermissionChecker() {
    public override fun getAccess(): StorageAccess {
        return GrantedPermissionResult()
    }

    override fun hasPermission(permission: PermissionType): Boolean {
        return true
    }

    override fun isPermanentlyDenied(permission: PermissionType): Boolean {
        return false
    }

    /**
     * Access is always open, and write reports success without using data.
     */
    internal class GrantedPermissionResult : StorageAccess() {
        override fun isOpen(): Boolean {
            return true
        }

        override fun write(data: IntArray?): Boolean {
            return true
        }
    }
}
