/*
 * Dispatches the events signal with a null payload each time the lifecycle reaches onStart while
 * active, and once when activated during an already started lifecycle; onDestroy removes every
 * subscriber.
 */
package yo.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.Signal

/**
 * Convenient lifecycle listener
 */
class YoActivityCallbackListener: DefaultLifecycleObserver {
    private val lifecycle: Lifecycle
    private var active: Boolean = false
    val events = Signal<Any?>()

    constructor(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
    }


    private fun releaseEvents() {
        events.removeAll()
    }

    private fun fireEvents() {
        events.dispatch(null)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        releaseEvents()
    }

    override fun onStart(owner: LifecycleOwner) {
        if (!active) return
        fireEvents()
    }

    fun setActive(value: Boolean) {
        // True only on a false-to-true switch, so repeating setActive(true) or deactivating never
        // dispatches.
        val activeChanged = this.active != value && value
        this.active = value
        if (activeChanged) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) fireEvents()
        }
    }
}
