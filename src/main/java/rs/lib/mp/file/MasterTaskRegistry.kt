package rs.lib.mp.file

import app.core.TimeUtils
import java.util.HashMap

/**
 * remembers current file load tasks. Used by CachedFileLoadTask.
 * Must be used only on the background thread.
 */
object MasterTaskRegistry {
    /**
     * One entry per url; adding a task with the same url replaces the earlier one.
     */
    private val tasksByUrl = HashMap<String, FileTask>()

    fun getTaskByUrl(url: String): FileTask? {
        TimeUtils.getBackgroundThread().assertThread()
        return tasksByUrl.get(url)
    }

    /**
     * Removes by the task's url, so it also drops a different task registered under that url.
     */
    fun removeTask(task: FileTask) {
        TimeUtils.getBackgroundThread().assertThread()
        val url = task.url
        tasksByUrl.remove(url)
    }

    fun addTask(task: FileTask) {
        TimeUtils.getBackgroundThread().assertThread()
        val url = task.url
        tasksByUrl.put(url, task)
    }
}
