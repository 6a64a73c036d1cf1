package compliance

import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

/**
 * Whether the app may reach the internet: the remote config can lock the access, and the parts
 * that download are told when the lock changes.
 */
object Compliance {
    private var internetAccessLocked = false
    private val internetAccessLockEvent = Signal<Event2>()

    @JvmStatic
    fun isInternetAccessLocked(): Boolean = internetAccessLocked

    @JvmStatic
    fun setInternetAccessLocked(value: Boolean) {
        if (internetAccessLocked == value) return
        internetAccessLocked = value
        internetAccessLockEvent.dispatch(null)
    }

    @JvmStatic
    fun internetAccessLockEvent(): Signal<Event2> = internetAccessLockEvent
}
