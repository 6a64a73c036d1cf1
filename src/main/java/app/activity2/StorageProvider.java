package app.activity2;

public abstract class StorageProvider {

	/**
	 * Whether the given storage type is usable.
	 */
	public abstract boolean canUse(StorageType type);

	/**
	 * Whether data of the given storage type can be moved.
	 */
	public abstract boolean canMove(StorageType type);

	public abstract StorageAccess getAccess();
}
