package app.activity2;

public abstract class StorageAccess {

	/**
	 * Writes should only be attempted while this returns true.
	 */
	public abstract boolean isOpen();

	/**
	 * Returns whether the write succeeded.
	 */
	public abstract boolean write(int[] ts);
}
