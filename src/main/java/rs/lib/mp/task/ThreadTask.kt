package rs.lib.mp.task

import app.core.Action2
import rs.lib.mp.thread.ThreadController

/**
 * Runs an action on another thread and finishes on its own thread once the action has run.
 */
class ThreadTask(private val targetThread: ThreadController, private val action: Action2) : Task2() {
    override fun doStart() {
        val ownThread = threadController
        targetThread.post {
            action.run()
            ownThread.post {
                if (isRunning) done()
            }
        }
    }
}
