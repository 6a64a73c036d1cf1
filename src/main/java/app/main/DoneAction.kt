/*
 * Completes the share subtask when invoked, unless it was already cancelled.
 */
package app.main

import yo.activity.ShareController

class DoneAction(private val future: ShareController.ShareTask.SubTask):() -> Unit {
    override fun invoke() {
        if (future.isCancelled()) return
        future.done()
    }
}
