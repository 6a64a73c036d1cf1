package rs.lib.mp.file

import rs.lib.mp.task.Task2

/**
 * Runs zip downloads one after another: a new ZipDownloadTask waits for the last one started,
 * while that one has not finished.
 */
object ZipDownloadQueue {
    private var lastTask: Task2? = null

    fun getLastTask(): Task2? = lastTask?.takeUnless { it.isFinished }

    fun onTaskStart(task: Task2) {
        lastTask = task
    }
}
