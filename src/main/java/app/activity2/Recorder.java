package app.activity2;

public abstract class Recorder {

	/**
	 * Records the given array of int values.
	 */
	public abstract void record(int[] ts);
}
