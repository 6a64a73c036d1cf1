/*
 * Loads a texture atlas as two child loads, an image texture and a binary region description,
 * grouped in mainTask, then builds a TextureAtlas from both. doInit resolves sources either from a
 * path or from two resource locators. A path may be rewritten into a density subfolder, and ".png"
 * and ".bin" are appended to it. When mainTask finishes without cancel or error, finishListener
 * adds an ActionTask to this group and completes it only after the atlas is created on the
 * renderer's thread. whenLoaded can also build the atlas directly once both child loads have
 * succeeded.
 */
package rs.lib.mp.pixi

import app.core.Logger
import app.task.DobTreeLoader
import app.landscape.organizer.MpFbTextureAtlas
import app.task.FbRootTask
import resource.ResourceLocator
import resource.UrlRequest
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup

class TextureAtlasLoadTask : TaskGroup {
    private var path: String? = null
    private var pngPath: String? = null
    /**
     * Holds the texture and bin loads. Its finish callback triggers atlas creation.
     */
    private lateinit var mainTask: TaskGroup
    lateinit var atlas: TextureAtlas
        private set
    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: FbRootTask
    private lateinit var renderer: RenderStage
    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null
    /**
     * Passed to the texture load task as its order.
     */
    private var priority = 1
    @JvmField
    var variant = -1
    @JvmField
    var scale = 1f
    @JvmField
    var filter = -1

    /**
     * Only "png" yields a texture path. With any other value, the path branch loads just the bin
     * file.
     */
    private var extension = "png"
    private val finishListener = object: Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (mainTask.isCancelled) {
                return
            }

            if (mainTask.error != null) {
                Logger.info("TextureAtlasLoadTask error=${mainTask.error}, path=${getPath()}")
                return
            }

            val glTask = ActionTask()
            glTask.setName("TextureAtlasLoadTask, glTask")
            // The ActionTask is added before posting, so this group has an unfinished child until
            // the renderer thread calls done.
            this@TextureAtlasLoadTask.add(glTask)

            renderer.threadController.post {
                // Cancel or dispose can happen between posting and running, in which case the
                // atlas is not created.
                if (isCancelled) return@post
                if (isDisposed) return@post

                atlas = createAtlas(binLoadTask.getRoot() as MpFbTextureAtlas)
                // The bin root is needed only to build the atlas, so its task leaves mainTask
                // afterwards.
                mainTask.remove(binLoadTask)
                glTask.done()
            }
        }
    }

    constructor(renderer: RenderStage, path: String, priority: Int) : super() {
        this.renderer = renderer
        setName("TextureAtlasLoadTask, path=$path")
        this.priority = priority
        setPath(path)
    }

    constructor(
        renderer: RenderStage,
        pngResourceLocator: ResourceLocator,
        binResourceLocator: ResourceLocator,
        priority: Int
    ) : super() {
        this.renderer = renderer
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.priority = priority
    }

    private fun createAtlas(fbAtlas: MpFbTextureAtlas): TextureAtlas {
        val texture = textureTask.requireBaseTexture()
        texture.setVariant(if (variant == -1) null else DensityBuckets.INSTANCE.densityNames[variant])
        texture.setScale(scale)
        texture.setPath(path)
        return TextureAtlas(texture, fbAtlas)
    }

    override fun doDispose() {
        // The lateinit atlas is read only on success; otherwise it may never have been assigned.
        if (isSuccess()) {
            atlas.dispose()
        }

        val task = textureTask

        if (!task.isFinished) {
            task.cancel()
        }

        task.requireBaseTexture().dispose()


        val binTask = binLoadTask
        if (!binTask.isFinished) {
            binTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super<TaskGroup>.doFinish(e)
        if (PixiDebug.VERBOSE) {
            Logger.info("TextureAtlasLoadTask.doFinish(), path=${path}, name=${getName()}")
        }
    }

    /**
     * Each init clears pngPath, so a changed path or extension is applied afresh.
     */
    override fun doInit() {
        pngPath = null
        var path = this.path
        val pngLocator = pngLocator
        // With neither a path nor a locator, no child task is created.
        if (path == null && pngLocator == null) {
            return
        }
        // If the renderer is already started, the task cancels itself instead of loading.
        if (renderer.isStarted) {
            cancel()
            return
        }
        mainTask = TaskGroup()
        mainTask.setName("TextureAtlasLoadTask.mainTask")

        if (variant != -1) {
            checkNotNull(path)
            var folder: String? = null
            var file: String? = null
            // Example: path "atlas/trees" splits into folder "atlas" and file "trees" and becomes
            // "atlas/<density name>/trees". A path with no slash becomes "<density name>/trees".
            val i = path.lastIndexOf("/")
            if (i != -1) {
                folder = path.substring(0, i)
                file = path.substring(i + 1)
            } else {
                file = path
            }

            val variantFile = DensityBuckets.INSTANCE.densityNames[variant] + "/" + file
            if (folder != null) {
                path = folder + "/" + variantFile
            } else {
                path = variantFile
            }
        }

        // The locator branch below runs only when path is null, so a path takes precedence over
        // locators.
        path?.let {
            if ("png" == extension) {
                pngPath = it + ".png"
            }
            pngPath?.let {
                val texTask = TextureLoaders.loadFromLocator(renderer, UrlRequest(it))
                texTask.setOrder(priority)
                texTask.setDepth(filter)
                textureTask = texTask
                mainTask.add(texTask)
            }

            val binPath = it + ".bin"

            val binTask = DobTreeLoader.load(UrlRequest(binPath), "FbTextureAtlas")
            mainTask.add(binTask)
            binLoadTask = binTask
        }?: run {
            pngLocator?.let {
                setName("TextureAtlasLoadTask, pngResourceId=$it")
                val texTask = TextureLoaders.loadFromLocator(renderer, it)
                texTask.setOrder(priority)
                texTask.setDepth(filter)
                this.textureTask = texTask
                mainTask.add(texTask)

                // binLocator must accompany pngLocator, as the second constructor sets both.
                val binTask = DobTreeLoader.load(checkNotNull(binLocator), "FbTextureAtlas")
                mainTask.add(binTask)
                binLoadTask = binTask
            }
        }

        // The callback is set before mainTask joins this group, so its completion reaches
        // finishListener.
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    fun getPath(): String? {
        return path
    }

    fun setPath(value: String?) {
        this.path = value
        setName("TextureAtlasLoadTask, path=$path")
    }

    fun whenLoaded(callback: AtlasCallback) {
        deliverAtlas(callback)
    }

    /**
     * Answers synchronously with the existing atlas, null, or a newly built atlas. It does not
     * wait for loading to end.
     */
    private fun deliverAtlas(callback: AtlasCallback) {
        if (isSuccess()) {
            callback.onLoaded(atlas)
            return
        }

        // A child load that failed or is still running makes the callback receive null.
        if (!binLoadTask.isSuccess) {
            callback.onLoaded(null)
            return
        }

        if (!textureTask.isSuccess) {
            callback.onLoaded(null)
            return
        }

        // Both loads succeeded but no atlas exists yet, so it is built here on the calling thread.
        atlas = createAtlas(binLoadTask.getRoot() as MpFbTextureAtlas)
        remove(binLoadTask)
        callback.onLoaded(atlas)
    }

    companion object

    interface AtlasCallback {
        fun onLoaded(atlas: TextureAtlas?)
    }
}
