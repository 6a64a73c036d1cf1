/*
 * Abstract boolean condition; each subclass supplies its answer through evaluate, which takes no
 * arguments.
 */
package app.activity2;

public abstract class Flag {

	public abstract boolean evaluate();
}
