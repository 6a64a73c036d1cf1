/*
 * Loads a BitmapTexture's pixels without blocking the owner thread. doStart runs on the owner
 * thread: it creates the texture if needed and finishes at once if a bitmap is already there.
 * Otherwise it builds a BitmapLoadTask from the path or locator and runs it on the background
 * thread. A one-shot background listener takes the bitmap and posts onLoadFinish back to the owner
 * thread. onLoadFinish checks for cancellation and errors, gives the bitmap to the texture and
 * queues its upload on the render stage. Any bitmap left unused is released again on the
 * background thread.
 */
package app.texture

import android.opengl.GLES20
import app.bitmap2.BitmapData
import app.bitmap2.BitmapLoadTask
import app.core.Logger
import app.core.TimeUtils
import locator.Locator
import locator.PathLocator
import resource.ResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.BaseBitmapTextureLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.PixiDebug
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.task.TaskEvent

class BitmapTextureLoadTask : BaseBitmapTextureLoadTask {
    /**
     * An empty string means no path, and createTexture then uses the locator.
     */
    private var path: String
    private var locator: Locator
    private var loadTask: BitmapLoadTask? = null
    private val renderer: RenderStage

    constructor(renderer: RenderStage, locator: Locator, texture: BaseTexture?) : super() {
        this.locator = locator
        path = ""
        this.name = "resource:$locator"
        this.renderer = renderer
        // Must be constructed on the thread controller's owner thread; any other thread throws.
        if (!getThreadController().isOwnerThread()) {
            throw RuntimeException("main thread, resource=$locator")
        }

        this.baseTexture = texture
    }

    constructor(renderer: RenderStage, path: String, texture: BaseTexture?) : super() {
        // This locator is only read by createTexture, and only when path is empty.
        this.locator = PathLocator("")
        this.path = path
        this.name = path
        this.renderer = renderer
        if (!getThreadController().isOwnerThread()) {
            throw RuntimeException("main thread, path=$path")
        }

        this.baseTexture = texture
    }

    /**
     * Used by Factory; unlike the other constructors it has no thread check, and it takes the
     * path, locator and renderer from the texture.
     */
    constructor(texture: BitmapTexture) : super() {
        this.baseTexture = texture
        name = texture.texturePath ?: ("resource:" + texture.locator)
        path = texture.texturePath ?: ""

        locator = texture.locator ?: PathLocator("")
        renderer = texture.manager.renderer
    }

    /**
     * Throws if baseTexture is not a BitmapTexture.
     */
    val bitmapTexture: BitmapTexture
        get() = baseTexture as BitmapTexture

    /**
     * The listener is removed before cancelling so the cancelled load cannot finish this task;
     * both happen on the background thread, where the load runs.
     */
    override fun doCancel() {
        // The local copy keeps the load reachable for the posted block after the field is cleared
        // below.
        val loadTask = this.loadTask
        if (loadTask != null) {
            TimeUtils.getBackgroundThread().post {
                loadTask.onFinishSignal.remove(this.backgroundFinishListener)
                if (loadTask.isRunning) loadTask.cancel()
            }
            // The field is cleared at once, while the removal and cancel run later on the
            // background thread.
            this.loadTask = null
        }
    }

    override fun doStart() {
        // A missing texture is created before the thread check, from path or locator.
        if (baseTexture == null) {
            createTexture()
        }

        if (!getThreadController().isOwnerThread()) {
            throw RuntimeException("main thread, expecting GL thread")
        }

        if (PixiDebug.VERBOSE) {
            Logger.info("BitmapTextureLoadTask.doStart(), path=" + bitmapTexture.texturePath + ", resource=" + bitmapTexture.locator)
        }

        val bitmap = bitmapTexture.bitmapData

        // A texture that already holds a bitmap finishes with no load at all.
        if (bitmap != null) {
            done()
            return
        }

        val path = bitmapTexture.texturePath
        val locator = bitmapTexture.locator

        // Path wins over locator, matching the order used when releasing in releaseBitmap.
        val task = when {
            path != null -> {
                BitmapLoadTask(path)
            }

            locator != null -> {
                when (locator) {
                    is PathLocator -> {
                        BitmapLoadTask(locator.path)
                    }

                    is ResourceLocator -> {
                        BitmapLoadTask(locator.resources, locator.resourceId)
                    }

                    else -> throw IllegalStateException("Unexpected locator")
                }
            }

            else -> throw IllegalStateException("Unexpected input, path=$path, resource=$locator")
        }
        // Stored so doCancel can reach the running load.
        loadTask = task
        // BitmapManager and BitmapLoadTask live on the background thread: the bitmap is requested
        // there before its load starts, and the result comes back to this task's thread.
        val background = TimeUtils.getBackgroundThread()
        background.post {
            // If the task was cancelled before this block ran, the bitmap is never requested or
            // loaded.
            if (isCancelled) return@post
            task.requestBitmap()
            // The listener is added before start, so even a load that finishes inside start still
            // reaches it.
            task.onFinishSignal.add(backgroundFinishListener)
            task.start()
        }
    }

    private fun createTexture() {
        baseTexture = if (path == "")
            // An extraHeight of -1 turns off the extra height in BitmapTexture.
            BitmapTexture(renderer.manager, locator, GLES20.GL_TEXTURE_2D, -1)
        else BitmapTexture(renderer.manager, path, GLES20.GL_TEXTURE_2D, -1)
    }

    /**
     * Finishing needs no cleanup here; onLoadFinish already cleared the load.
     */
    override fun doFinish(e: TaskEvent) {}

    /**
     * Runs on the background thread as the load finishes, while the task still holds its bitmap.
     */
    private val backgroundFinishListener: EventListener<Event2?> =
        EventListener { event: Event2? ->
            val loadTask = (event as TaskEvent).task as BitmapLoadTask
            // The listener removes itself, so each load delivers at most once.
            loadTask.onFinishSignal.remove(this.backgroundFinishListener)
            // The bitmap is read here on the background thread, while the load still holds it, and
            // then handed to the owner thread.
            val bitmap = loadTask.bitmap
            getThreadController().post { onLoadFinish(loadTask, bitmap) }
        }

    private fun releaseLater(loadTask: BitmapLoadTask) {
        TimeUtils.getBackgroundThread().post { loadTask.releaseBitmap() }
    }

    private fun onLoadFinish(loadTask: BitmapLoadTask, bitmap: BitmapData?) {
        // Cleared first so a later doCancel does not touch a load that has already finished.
        this.loadTask = null

        // A task cancelled after the load finished gives the bitmap back.
        if (this.isCancelled) {
            // A bitmap that arrives after cancellation is given back on the background thread.
            if (bitmap != null) releaseLater(loadTask)
            return
        }

        val base = requireBaseTexture()
        val renderStage = base.manager.renderer
        if (renderStage.isStarted) {
            errorFinish(RsError("error", "renderer is null"))
            return
        }

        if (loadTask.isCancelled) {
            // A load that was cancelled on its own cancels this whole task as well.
            cancel()
            return
        }

        val error = loadTask.getError()
        if (error != null) {
            errorFinish(error)
            // The error is reported first, and then any bitmap is given back.
            releaseLater(loadTask)
            return
        }

        if (bitmap != null) {
            // When the texture was disposed or already got a bitmap meanwhile, for example through
            // replaceBitmap, the new bitmap is released and the task still succeeds.
            if (base.isDisposed || bitmapTexture.bitmapData != null) {
                Logger.info("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.name)
                releaseLater(loadTask)
                done()
                return
            }

            // The setter sizes the texture, registers it and dispatches onChange.
            bitmapTexture.bitmapData = bitmap

            // The upload is deferred to the render stage and skipped if the texture is disposed
            // before then; a successful upload releases the bitmap again.
            renderStage.enqueuePending {
                if (base.isDisposed) return@enqueuePending

                base.upload()
            }

            // The task finishes right after queueing, before the upload has run.
            done()
        } else {
            // Reached when the load ended with no error and no cancellation but also no bitmap.
            val e3 = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null" +
                ", name=" + bitmapTexture.name +
                ", error=" + loadTask.getError() +
                ", cancelled=" + loadTask.isCancelled +
                ", finished=" + loadTask.isFinished
            Logger.severe(e3)
            errorFinish(RsError("error", e3))
            releaseLater(loadTask)
        }
    }

    /**
     * Each create gives a fresh load task for the same texture.
     */
    class Factory(private val texture: BitmapTexture) : TextureLoadTask.LoaderFactory() {
        override fun create(): TextureLoadTask {
            return BitmapTextureLoadTask(texture)
        }
    }
}
