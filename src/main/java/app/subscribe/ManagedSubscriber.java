/*
 * A subtype of Subscriber that adds no methods of its own.
 */
package app.subscribe;

public interface ManagedSubscriber extends Subscriber {
}
