package app.startup

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapeOpenTask

class DisposeAndResetListener(
    private val task: LandscapeOpenTask,
    private val window: AppWindow
) : Task2.TaskFinishCallback {
    /**
     * Disposes the finished open task, then clears the window's landscape task so a new load can
     * start.
     */
    override fun onFinish(e: TaskEvent) {
        this.task.dispose()
        this.window.landscapeTask = null
    }
}
