/*
 * Keeps an ordered list of listeners and calls them in turn on dispatch, while dispatching counts
 * how deeply dispatches are nested. Removals asked for during a dispatch, including once-listeners
 * that have just run, go into pendingRemovals and are applied when the outermost dispatch ends.
 * Lambdas are wrapped as listeners and remembered in functionMap so the same lambda can be removed
 * later. When threadCheck is set, dispatch and every adding or removing call assert the worker
 * thread.
 */
package rs.lib.mp.event

import app.core.Logger
import app.core.TimeUtils

/**
 * Synchronous signal that calls its listeners on the caller's thread.
 *
 * Listeners removed while a dispatch is running are removed once it ends;
 * once-listeners are removed after their first event.
 */

open class Signal<T>(private val threadCheck: Boolean = false) {
    private val listeners by lazy { ArrayList<EventListener<T>>() }
    private val functionMap by lazy { mutableMapOf<(T) -> Unit, EventListener<T>>() }
    private var parent: Signal<Any>? = null
    private var pendingRemovals: MutableSet<EventListener<T>>? = null
    private var pendingOnce: MutableSet<EventListener<T>>? = null
    private var dispatching = 0

    private fun checkThread() {
        if (!threadCheck) return
        // checkNotNull throws IllegalStateException when there is no worker thread; otherwise
        // assertThread checks the caller against it.
        checkNotNull(TimeUtils.getWorkerThread()).assertThread()
    }

    private fun addInternal(listener: EventListener<T>, once: Boolean) {
        // The listener is marked in pendingOnce before the duplicate check, so marking an already
        // added listener as once makes it drop out after its next event.
        if (once) {
            if (pendingOnce == null) {
                pendingOnce = HashSet()
            }
            pendingOnce!!.add(listener)
            parent?.dispatch()
        }
        if (listeners.contains(listener)) {
            // Re-adding a listener that is queued for removal during a dispatch cancels the
            // removal instead of adding a second copy.
            if (pendingRemovals != null && pendingRemovals!!.contains(listener)) {
                pendingRemovals!!.remove(listener)
                return
            }
            Logger.severe("MpSignal.add(), listener is already added")
            return
        }
        listeners.add(listener)
        parent?.dispatch()
    }

    fun addListener(listener: EventListener<T>) {
        checkThread()
        addInternal(listener, false)
    }

    /**
     * The wrapper is kept in functionMap under the lambda so removeFunction can find the same
     * wrapper later; adding the same lambda again reuses it, so it is caught as already added.
     */
    fun addFunction(f: ((T) -> Unit)) {
        checkThread()
        val listener = functionMap.getOrPut(f) { asListener(f) }
        addInternal(listener, false)
    }

    fun addFunctionOnce(f: (T) -> Unit) {
        checkThread()
        // Each call wraps the lambda anew, and the wrapper is not stored in functionMap.
        addInternal(asListener(f), true)
    }

    fun addOnceListener(listener: EventListener<T>) {
        checkThread()
        addInternal(listener, true)
    }

    fun dispatch(o: T? = null) {
        checkThread()
        dispatching++
        val count = listeners.size
        for (i in 0..<count) {
            val listener = listeners[i]
            // Skips listeners already queued for removal, including those removed earlier in this
            // pass or in a nested dispatch.
            if (pendingRemovals != null && pendingRemovals!!.contains(listener)) continue
            listener.onEvent(o as T)
            if (pendingOnce != null) {
                // Example: with [A once, B], A runs and is queued here, then B runs, and A is
                // removed when the outermost dispatch ends, so the next dispatch calls only B.
                if (pendingOnce!!.remove(listener)) {
                    if (pendingRemovals == null) {
                        pendingRemovals = HashSet()
                    }
                    pendingRemovals!!.add(listener)
                }
                parent?.dispatch()
            }
        }
        if (o is Event2) {
            o.dispatchComplete()
        }
        dispatching--
        // Queued removals are applied only when the outermost dispatch ends, so no running loop
        // sees its indices shift.
        if (dispatching == 0 && pendingRemovals != null && pendingRemovals!!.size != 0) {
            for (listener in pendingRemovals!!) {
                listeners.remove(listener)
            }
            pendingRemovals!!.clear()
        }
        parent?.dispatch()
    }

    fun hasListeners(): Boolean {
        checkThread()
        return listeners.size != 0
    }

    fun hasFunction(f: (T) -> Unit): Boolean {
        return functionMap.get(f) != null
    }

    fun hasListener(listener: EventListener<T>): Boolean {
        return listeners.contains(listener)
    }

    fun removeListener(listener: EventListener<T>) {
        checkThread()
        // During a dispatch the listener is only queued; the running loop skips it, and it leaves
        // the list when the outermost dispatch ends.
        if (dispatching > 0) {
            if (pendingRemovals == null) {
                pendingRemovals = HashSet()
            }
            pendingRemovals!!.add(listener)
            return
        }
        listeners.remove(listener)
        parent?.dispatch()
    }

    fun removeAll() {
        checkThread()
        listeners.clear()
        if (pendingOnce != null) pendingOnce!!.clear()
        parent?.dispatch()
    }

    fun add(listener: EventListener<T>) = addListener(listener)

    fun add(f: (T) -> Unit) = addFunction(f)

    fun addOnce(listener: EventListener<T>) = addOnceListener(listener)

    fun addOnce(f: (T) -> Unit) = addFunctionOnce(f)

    fun remove(listener: EventListener<T>) = removeListener(listener)

    fun remove(f: (T) -> Unit) = removeFunction(f)

    fun subscribe(listener: EventListener<T>) = addListener(listener)

    fun unsubscribe(listener: EventListener<T>) = removeListener(listener)

    fun removeFunction(f: (T) -> Unit) {
        checkThread()
        // The lambda's wrapper leaves functionMap at once, even when the listener removal itself
        // is deferred by a running dispatch.
        val listener = this.functionMap.remove(f)
        if (listener != null) this.removeListener(listener)
    }
}
