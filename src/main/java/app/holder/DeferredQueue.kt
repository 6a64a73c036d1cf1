package app.holder

import rs.lib.mp.event.Signal

/**
 * A signal that values are queued into; each queued value goes to the listeners at once.
 */
open class DeferredQueue<T> : Signal<T>() {
    fun enqueue(value: T) {
        dispatch(value)
    }
}
