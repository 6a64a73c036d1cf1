package rs.lib.mp.event

/**
 * Receives the values a [Signal] dispatches.
 */
fun interface EventListener<in T> {
    fun onEvent(value: T)
}
