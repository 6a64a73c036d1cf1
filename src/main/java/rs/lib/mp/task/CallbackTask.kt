/*
 * Runs a callback on start, then marks the task done.
 */
package rs.lib.mp.task

class CallbackTask(private val callback: () -> Unit) : Task2() {
    override fun doStart() {
        callback()
        done()
    }
}
