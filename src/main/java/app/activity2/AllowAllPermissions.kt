package app.activity2

/**
 * Every storage type is usable, yet canMove is always false.
 */
class AllowAllPermissions : StorageProvider() {
    public override fun getAccess(): StorageAccess {
        return GrantedPermissionResult()
    }

    override fun canUse(permission: PermissionType): Boolean {
        return true
    }

    override fun canMove(permission: PermissionType): Boolean {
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
