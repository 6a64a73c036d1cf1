/*
 * Wraps a lambda as an EventListener; each call makes a new, distinct wrapper object.
 */
package rs.lib.mp.event

fun <T> asListener(lambda: (T) -> Unit) = object : EventListener<T> {
    override fun onEvent(o: T) {
        lambda.invoke(o)
    }
}
