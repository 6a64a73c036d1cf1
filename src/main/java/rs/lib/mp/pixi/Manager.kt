package rs.lib.mp.pixi

import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2

/**
 * The renderer's texture manager: it holds the registered textures and uploads the ones that are
 * not uploaded yet, once per frame on the GL thread.
 */
open class Manager(val renderer: RenderStage) {
    val textures = ArrayList<BaseTexture>()

    /**
     * Dispatched for each task the manager creates to load a texture's pixels again; [newTask] is
     * that task while the signal is dispatched. Watchers (the wait screen) start it.
     */
    val onNewTask = Signal<Any>()
    var newTask: Task2? = null
        private set

    fun register(texture: BaseTexture) {
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun unregister(texture: BaseTexture) {
        textures.remove(texture)
    }

    fun contains(texture: BaseTexture): Boolean = textures.contains(texture)

    /**
     * Uploads the textures that have not been uploaded since they were registered or since the
     * GL context was lost.
     */
    fun update() {
        for (i in textures.indices) {
            val texture = textures[i]
            if (!texture.isUploaded) texture.upload()
        }
    }

    /**
     * The GL context was lost: every texture must be uploaded again. A reloadable texture has
     * dropped its pixels after the upload, so its load task is handed out on [onNewTask].
     */
    fun flush() {
        for (texture in ArrayList(textures)) {
            texture.invalidate()
            if (!texture.isReloadable) continue
            val task = texture.createLoadTask() ?: continue
            newTask = task
            onNewTask.dispatch(task)
            newTask = null
        }
    }

    /**
     * Bytes the registered textures take in GPU memory.
     */
    fun memoryUsage(): Long {
        var result = 0L
        for (texture in textures) result += texture.byteCount
        return result
    }
}
