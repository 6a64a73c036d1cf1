/*
 * Adds tasks as children while fewer than maxConcurrent children exist and queues the rest; each
 * finishing child then starts the oldest queued task.
 */
package rs.lib.mp.task

import java.util.ArrayList

class ConcurrencyLimitedTask(private val maxConcurrent: Int) : CompositeTask() {
    private val waitingTasks = ArrayList<Task2>()

    fun addTask(task: Task2) {
        threadController.checkThread()
        if (children.size < maxConcurrent) {
            add(task, false)
            return
        }
        // Over the limit: queue until a running child finishes
        waitingTasks.add(task)
    }

    override fun doChildFinish(childTask: Task2) {
        if (waitingTasks.isEmpty()) return
        // Taking index 0 starts queued tasks in the order they were added.
        val task = waitingTasks.removeAt(0)
        add(task, false)
    }
}
