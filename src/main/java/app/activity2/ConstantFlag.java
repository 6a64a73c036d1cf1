package app.activity2;

/**
 * Постоянный флаг. 
 *
 */
public final class ConstantFlag extends Flag {

	/**
	 * Fixed at construction, so every call to evaluate returns the same result.
	 */
	private final boolean value;

	/**
	 * Создаёт флаг.
	 * 
	 * @param value истина или ложь
	 */
	public ConstantFlag(boolean value) {
		super();
		this.value = value;
	}

	@Override
	public boolean evaluate() {
		return value;
	}
}
