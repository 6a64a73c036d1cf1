package app.activity2;

public abstract class PermissionChecker {

	/**
	 * Whether the given permission is granted.
	 */
	public abstract boolean hasPermission(PermissionType type);

	/**
	 * Whether the user has permanently denied the given permission.
	 */
	public abstract boolean isPermanentlyDenied(PermissionType type);

	public abstract GrantResultChecker getResultChecker();
}
