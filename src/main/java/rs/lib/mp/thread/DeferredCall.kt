/*
 * Wraps a queued lambda with a cancel flag that Deferrer checks before running it.
 */
package rs.lib.mp.thread

class DeferredCall(val lambda: () -> Unit, private val name: String) {
    private var cancelled = false

    fun isCancelled(): Boolean {
        return cancelled
    }

    fun setCancelled(value: Boolean) {
        cancelled = value
    }

}
