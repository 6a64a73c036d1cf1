/*
 * Opens a landscape as a composite task: doInit creates a load task for the id and adds it as a
 * child, and when that child finishes the listener installs the loaded landscape on the host and
 * asks the renderer to redraw.
 */
package yo.lib.mp.gl.landscape.core

import app.core.CrashReporter
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class LandscapeOpenTask(private val host: LandscapeHost, val landscapeId: String) : CompositeTask() {
    @JvmField
    var applyOnSuccess = false
    private var loadTask: LandscapeLoadTask? = null

    init {
        // Ids containing '#' are rejected at construction, after recording the id for crash
        // reports.
        if (landscapeId.contains("#")) {
            CrashReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        val loadTask = LandscapeLoadTaskFactory.create(host.context, landscapeId)
        this.loadTask = loadTask
        loadTask.onFinishCallback = loadFinishListener
        add(loadTask)
    }

    private val loadFinishListener = object : Task2.TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loadTask = this@LandscapeOpenTask.loadTask
            if (loadTask == null) {
                CrashReporter.setStringKey("landscapeId", landscapeId)
                CrashReporter.recordException(IllegalStateException("landscapeLoadTask is null"))
            } else if (loadTask.isCancelled) {
                // A cancelled load leaves the host's landscape untouched.
                this@LandscapeOpenTask.loadTask = null
            } else {
                val ctx = host.context
                // Marked applied only when the caller asked for it and the load succeeded; the
                // landscape below is handed to the host in either case.
                ctx.landscapeApplied = applyOnSuccess && loadTask.isSuccess
                val landscape = loadTask.landscape
                host.landscape = landscape
                this@LandscapeOpenTask.loadTask = null
                ctx.renderer.requestUpdate()
            }
        }
    }
}
