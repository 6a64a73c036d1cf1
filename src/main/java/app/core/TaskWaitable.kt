/*
 * Adapts a Task2 to a Waitable. It is ready once the task is finished. whenReady runs the action
 * at once if so, or else waits for the finish signal and starts the task if needed.
 */
package app.core

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

class TaskWaitable(private val task: Task2) : Waitable() {
    override fun isReady(): Boolean = task.isFinished

    override fun whenReady(onReady: Action2) {
        if (task.isFinished) {
            onReady.run()
            return
        }
        // The listener is added before the task starts, so a task that finishes inside start still
        // reaches onReady.
        task.onFinishSignal.add(object : EventListener<Event2> {
            override fun onEvent(event: Event2) {
                onReady.run()
            }
        })
        if (!task.isStarted()) {
            task.start()
        }
    }

    fun getTask(): Task2 = task
}
