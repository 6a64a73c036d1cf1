package app.activity2;

public abstract class GrantResultChecker {

	/**
	 * Whether the permission is held now.
	 */
	public abstract boolean hasPermission();

	/**
	 * Whether the given grant results grant the permission.
	 */
	public abstract boolean isGranted(int[] grantResults);
}
