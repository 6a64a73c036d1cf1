package app.activity2;

public abstract class PermissionResultCallback {

	/**
	 * Called with the grant results of a permission request.
	 */
	public abstract void onResult(int[] grantResults);
}
