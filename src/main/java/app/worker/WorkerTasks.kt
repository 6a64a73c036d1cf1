package app.worker

import rs.lib.mp.task.TaskGroup

/**
 * The background workers' start tasks, added once the model has loaded. The workers that the
 * host starts (showcase check, weather cache purge) are enqueued by the host load task itself, so
 * no task is added here yet.
 */
class WorkerTasks {
    fun addTasksTo(group: TaskGroup) {
    }
}
