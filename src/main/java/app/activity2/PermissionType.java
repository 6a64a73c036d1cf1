/*
 * Two permission kinds, each holding a fixed lowercase text label.
 */
package app.activity2;

public enum PermissionType {
	STORAGE("storage"),

	LOCATION("location");
	
	private final String label;

	PermissionType(String label) {
		this.label = label;
	}
}
