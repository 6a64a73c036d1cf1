package app.holder

import rs.lib.mp.event.Signal

/**
 * A signal that values are queued into: enqueue() hands a value to the listeners at once, add()
 * keeps it until flush() hands the kept values on in order.
 */
open class DeferredQueue<T> : Signal<T>() {
    private val pending = ArrayList<T>()

    fun enqueue(value: T) {
        dispatch(value)
    }

    fun add(value: T) {
        pending.add(value)
    }

    /**
     * Drops the values still kept and the listeners, as its owners do when they are done with it.
     */
    fun clear() {
        pending.clear()
        removeAll()
    }

    fun flush() {
        val values = ArrayList(pending)
        pending.clear()
        for (value in values) {
            dispatch(value)
        }
    }
}
