/*
 * Loads a landscape by id in two chained child tasks. doInit syncs a new LandscapeInfo with the
 * main info. When that succeeds, ClassLoadListener builds the landscape through the info's
 * landscapeBuilder, starts it with the task's context and queues its preload task. doFinish logs
 * the load time and disposes the landscape when the task was cancelled after loading.
 */
package yo.lib.mp.gl.landscape.core

import app.core.Logger
import app.core.TimeUtils
import app.observable.LandscapeContext
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeLoadTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    /**
     * Set to true only once start has run on the built landscape.
     */
    private var loaded = false

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Elapsed milliseconds are divided by 1000, e.g. 2500 ms logs as 2.5 sec.
        if (loaded) Logger.info("\"" + checkNotNull(landscape.getInfo()).manifest.name + "\" landscape load time: " + (TimeUtils.currentTimeMillis() - startMs)/1000F + " sec")
        if (isCancelled && loaded) landscape.dispose()
    }

    override fun doInit() {
        super.doInit()
        glInfo = LandscapeInfo(landscapeId)
        val infoLoadTask = glInfo.syncToMainInfo()
        infoLoadTask.onFinishCallback = ClassLoadListener(infoLoadTask, this)
        add(infoLoadTask, false)
    }

    private class ClassLoadListener(private val task: Task2, val owner: LandscapeClassLoadTask) : Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A failed info sync leaves landscape unassigned and adds no preload task.
            if (!task.isSuccess) return
            val landscapeBuilder = checkNotNull(owner.glInfo.landscapeBuilder)
            // Throws when the builder is missing or returns null.
            owner.landscape = checkNotNull(landscapeBuilder() as Landscape?)
            // Returns before start if the landscape or location is already disposed. loaded then
            // stays false, so doFinish neither logs nor disposes.
            if (owner.landscape.isDisposed) return
            if (owner.context.getLocation().isDisposed) return
            owner.landscape.start(owner.context, owner.glInfo)
            owner.loaded = true
            // The preload task is built only after start, once the landscape has its context and
            // info.
            val preloadTask = owner.landscape.createPreloadTask()
            owner.add(preloadTask, false)
        }
    }

    init {
        name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
    }
}
