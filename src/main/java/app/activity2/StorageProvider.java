package app.activity2;

public abstract class StorageProvider {

	/**
	 * Whether the given storage type is usable.
	 */
	public abstract boolean canUse(PermissionType type);

	/**
	 * Whether data of the given storage type can be moved.
	 */
	public abstract boolean canMove(PermissionType type);

	public abstract StorageAccess getAccess();
}
