/*
 * Loads a sprite tree from two files that share one path: "$path.png" as the base texture and
 * "$path.bin" as the node tree, both run as subtasks of this task. When both succeed, doFinish
 * wraps them in a SpriteTree and stores it in spriteTree. On failure, the texture is disposed if
 * its subtask was created.
 */
package rs.lib.mp.pixi

import app.task.DobTreeLoader
import app.task.FbDob
import app.task.FbRootTask
import resource.UrlRequest
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask(renderer: RenderStage, private val path: String, private val priority: Int) : SpriteTreeLoadTask(renderer) {
    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: FbRootTask
    private var fbDob: FbDob? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isStarted()) return

        val isSuccess = isSuccess
        if (!isSuccess) {
            // doInit may cancel before the texture subtask is created, so initialization is
            // checked before use.
            if (this::textureLoadTask.isInitialized) {
                textureLoadTask.requireBaseTexture().dispose()
            }
            return
        }

        // Both subtasks have succeeded here, so the root is taken to be the parsed FbDob
        // tree.
        val fbDob = dobTreeTask.root as FbDob
        this.fbDob = fbDob

        val texture = textureLoadTask.requireBaseTexture()
        // The path is stored without a file extension.
        texture.path = path
        val result = SpriteTree(texture, fbDob)
        spriteTree = result
    }

    override fun doInit() {
        // Once the renderer has started, the task cancels itself and adds no subtasks.
        if (renderer.isStarted) {
            cancel()
            return
        }
        var url = "$path.png"
        val textureLoadTask = TextureLoaders.loadFromLocator(renderer, UrlRequest(url))
        // priority sets the depth of the texture subtask only.
        textureLoadTask.depth = priority
        add(textureLoadTask)
        this.textureLoadTask = textureLoadTask

        url = "$path.bin"
        val task = DobTreeLoader.load(UrlRequest(url), "FbDisplayObject")
        add(task)
        dobTreeTask = task
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
