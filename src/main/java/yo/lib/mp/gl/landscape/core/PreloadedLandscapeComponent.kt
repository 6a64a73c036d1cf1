/*
 * Base for landscape parts whose view is built from a sprite tree read from disk. refreshState
 * tracks canLoad(): when it turns true the load task is started once, or its finished result is
 * used at once, and the view from createView is added with onLoaded; when it turns false, or the
 * part detaches, onUnload runs and the view is removed. The load task is kept, so later
 * reattaching reuses it.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

abstract class PreloadedLandscapeComponent(private val filePath: String, id: String?, name: String?) : LandscapePart(id, name) {
    private var preloadTask: rs.lib.mp.pixi.SpriteTreeLoadTask? = null
    @JvmField
    var scale: Float = 1f

    private var ready = false
    @JvmField
    protected var loadedView: DisplayObjectContainer? = null

    private val preloadFinishListener: Task2.TaskFinishCallback = object : Task2.TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // The result is used only if the part is still attached and loadable when the load
            // completes.
            val task = preloadTask!!
            if (task.isCancelled) return
            if (task.error != null) return
            if (!isAttached) return
            if (!canLoad()) return
            attachLoadedView()
        }
    }

    protected fun refreshState() {
        val canLoad = canLoad()
        // Acts only on changes, so repeated calls with the same canLoad() result do nothing.
        if (ready == canLoad) return
        ready = canLoad
        if (!canLoad) {
            removeLoadedView()
        } else {
            updatePreload()
        }
    }

    override fun doAttach() {
        refreshState()
    }

    override fun doDetach() {
        if (ready) {
            ready = false
            removeLoadedView()
        }
    }

    protected abstract fun onLoaded()

    protected abstract fun onUnload()

    override fun doDispose() {
        val task = preloadTask ?: return
        // A load still running is cancelled before the task is disposed.
        if (task.isRunning) {
            task.cancel()
        }
        task.dispose()
    }

    protected abstract fun createView(tree: SpriteTree): DisplayObjectContainer

    protected abstract fun canLoad(): Boolean

    private fun startPreload() {
        if (preloadTask != null) return
        val task = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        task.onFinishCallback = preloadFinishListener
        preloadTask = task
        task.start()
    }

    private fun attachLoadedView() {
        require(loadedView == null)
        val task = preloadTask!!
        val tree = task.spriteTree ?: error("Required value was null.")
        require(canLoad())
        val view = createView(tree)
        loadedView = view
        container.addChild(view)
        onLoaded()
    }

    private fun removeLoadedView() {
        val view = loadedView ?: return
        onUnload()
        val parent = view.parent ?: error("Required value was null.")
        parent.removeChild(view)
        loadedView = null
    }

    private fun updatePreload() {
        val task = preloadTask
        if (task == null) {
            startPreload()
            return
        }
        if (task.isRunning) return
        // A failed load is never retried: the task is kept and no view is built.
        if (task.error != null) return
        attachLoadedView()
    }
}
