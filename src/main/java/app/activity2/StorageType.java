package app.activity2;

public enum StorageType {
	STORAGE("storage"),

	/**
	 * Each constant carries a lowercase label that is set once when the enum loads.
	 */
	LOCATION("location");
	
	private final String label;

	StorageType(String label) {
		this.label = label;
	}
}
