/*
 * Loads one bitmap, named by a path or a raw resource id, on behalf of BitmapManager's
 * reference-counted cache. The caller first calls requestBitmap so a cache item exists, then
 * starts the task. doStart registers the task with the manager and launches a BackgroundLoader
 * coroutine. That coroutine decodes either into a NativeBitmap buffer or through BitmapFactory
 * into a texture, then posts the result back to the task's thread. onLoadFinish turns the result
 * into done, an error or a cancelled release, and the manager then stores or frees the bitmap.
 * releaseBitmap later drops the reference.
 */
package app.bitmap2

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.core.AnalyticsFacade
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import java.io.File
import java.io.IOException
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class BitmapLoadTask : Task2 {
    private var context: Context? = null
    /**
     * A value of -1 means the task was built from a path; any other value selects the resource
     * branch in key, requestBitmap, releaseBitmap and decodeBitmap.
     */
    private var resourceId = -1
    var path: String? = null
        private set
    var bitmap: BitmapData? = null
        private set

    init {
        // The load starts, finishes and reports to BitmapManager on the background thread.
        threadController = TimeUtils.getBackgroundThread()
    }

    constructor(path: String) : super() {
        this.path = path
        setName(path)
    }

    constructor(context: Context?, resourceId: Int) : super() {
        this.context = context
        this.resourceId = resourceId
        setName("resource=$resourceId")
    }

    /**
     * Must match the key BitmapManager stores items under: resource 42 gives "res:42", while a
     * path is used unchanged.
     */
    val key: String
        get() = if (resourceId != -1) BitmapManager.keyForResource(resourceId) else checkNotNull(path)

    /**
     * Asks BitmapManager for the bitmap under this task's key; it must come before the task starts.
     */
    fun requestBitmap() {
        if (resourceId != -1) BitmapManager.requestResource(resourceId) else BitmapManager.requestPath(checkNotNull(path))
    }

    /**
     * Gives the loaded bitmap back to BitmapManager under the key it was requested with.
     */
    fun releaseBitmap() {
        if (resourceId != -1) BitmapManager.releaseResource(resourceId) else BitmapManager.releasePath(checkNotNull(path))
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        BitmapManager.onTaskFinished(this)
    }

    /**
     * onTaskStarted fails if no cache item exists for the key, so requestBitmap must already have
     * run.
     */
    override fun doStart() {
        TimeUtils.getBackgroundThread().checkThread()
        if (BitmapManager.isDebug) {
            Logger.info("BitmapLoadTask.doStart(), key=" + key)
        }
        BitmapManager.onTaskStarted(this)
        val assets = AppHolder.instance.context.assets
        BackgroundLoader(assets, path).start()
    }

    /**
     * Runs on the task's thread, posted from BackgroundLoader.doRun.
     */
    private fun onLoadFinish(d: BitmapData?, e: RsError?) {
        if (BitmapManager.isDebug) {
            Logger.info("BitmapLoadTask.onLoadFinish(), key=" + key + ", cancelled=" + isCancelled)
        }
        // The loaded data was released by nobody else, so a cancelled task frees it here and
        // reports to the manager directly.
        if (isCancelled) {
            if (d != null) {
                d.release(key)
                // Debug size estimate at 4 bytes per pixel in whole decimal megabytes; for
                // example, 2048x2048 gives 16777216 bytes, shown as 16 MB.
                if (BitmapManager.isDebug) Logger.info("bitmap released " + d.width + "x" + d.height + ", " + d.width * d.height * 4 / 1000 / 1000 + " MB" + ", path=" + path)
            }
            bitmap = null
            BitmapManager.onTaskFinished(this)
            return
        }
        // The bitmap is visible on the task while it finishes, so the manager can pick it up from
        // task.bitmap.
        bitmap = d
        if (e != null) {
            if (d != null) d.release(key)
            bitmap = null
            errorFinish(e)
        } else if (d == null) {
            CrashReporter.setStringKey("myPath", path)
            CrashReporter.recordException(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
        } else {
            // After done(), the reference is cleared so the task no longer holds the data and the
            // cache item becomes its holder.
            done()
            bitmap = null
        }
    }

    /**
     * Runs the actual load as a coroutine on the global scope and hands its outcome back through
     * threadController. The path is passed in from the task, so it may be null for resource loads.
     */
    private inner class BackgroundLoader(private val assets: AssetManager, val path: String?) : CoroutineTask(TimeUtils.getGlobalScope()) {
        private var result: BitmapData? = null
        private fun decodeBitmap(): BitmapData? {
            var res: BitmapData? = null
            try {
                val context = context
                var b = path
                var bitmap: Bitmap?
                if (b != null) {
                    var isAsset = !b.contains("://") && !b.startsWith("/")
                    if (!isAsset && b.startsWith("assets://")) {
                        b = b.substring(9)
                        isAsset = true
                    }
                    if (isAsset) {
                        val stream = assets.open(b)
                        bitmap = BitmapFactory.decodeStream(stream)
                    } else {
                        bitmap = BitmapFactory.decodeFile(b)
                    }
                } else if (context != null && resourceId != -1) {
                    val stream = context.resources.openRawResource(resourceId)
                    bitmap = BitmapFactory.decodeStream(stream)
                } else {
                    error("Unexpected input, myResourceId=" + resourceId + ", myPath=" + this@BitmapLoadTask.path)
                }
                // A failed decode yields an RsError whose details say whether the file exists,
                // which doRun passes through unchanged.
                if (bitmap == null) {
                    if (b == null) throw RsError("error", Localizer.translate("Landscape load error"))
                    if (File(b).exists()) {
                        Logger.analyticsAssert("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=$b")
                        val e = RsError("error", Localizer.translate("Landscape load error"))
                        e.setDetails("Bitmap is null, but file exists")
                        throw e
                    }
                    val e = RsError("error", Localizer.translate("Landscape load error"))
                    e.setDetails("Bitmap file missing, myPath=$b")
                    throw e
                }
                // The texture is built under the task's key, and the Android Bitmap is recycled
                // once the texture exists.
                res = TextureUtil.createTexture(bitmap, key)
                bitmap.recycle()
            } catch (e: IOException) {
                Logger.severe("bitmap not found, path: \"$path\"")
            }
            return res
        }

        private fun loadBitmap(): BitmapData {
            // The result is an owned NativeBitmap, so a later release frees its buffer and lowers
            // ByteBufferUtil's allocated byte count.
            val res: BitmapData = NativeBitmap.createEmpty()
            if (BitmapManager.isDebug) Logger.info("BitmapManager.LOG, Before create bitmap, path=$path")
            check(path != null) { "Required value was null." }
            var b: String = path
            var isAsset = !b.contains("://") && !b.startsWith("/")
            if (!isAsset && b.startsWith("assets://")) {
                b = b.substring(9)
                isAsset = true
            }
            if (isAsset) {
                res.loadFromAsset(assets, b)
            } else {
                res.loadFromPath(b)
            }
            return res
        }

        /**
         * The NativeBitmap path is used only when useAssetLoader is set and a path exists;
         * resource loads always go through decodeBitmap. Either way, the result and error are
         * posted to the task's thread rather than handled on the coroutine.
         */
        override fun doRun() {
            var e: RsError? = null
            if (useAssetLoader && path != null) {
                try {
                    result = loadBitmap()
                } catch (e1: OutOfMemoryError) {
                    CrashReporter.setStringKey("path", path)
                    CrashReporter.setStringKey("e", e1.message)
                    CrashReporter.recordException(OutOfMemoryError("Bitmap load"))
                    e = RsError("outOfMemory", "Out of memory bitmap load")
                    e.setDetails(e1.message)
                    AnalyticsFacade.logEvent("bitmap_load_error_oom", mapOf("path" to path))
                } catch (e1: Exception) {
                    // Crash recording of other exceptions happens only in debug builds and is
                    // posted to the background thread; analytics logging happens in every build.
                    if (BuildConfig.DEBUG) {
                        TimeUtils.getBackgroundThread().post {
                            CrashReporter.setStringKey("path", path)
                            CrashReporter.recordException(IllegalStateException(e1.message))
                        }
                    }
                    e = RsError("error", "Bitmap load error")
                    e.setDetails(e1.message)
                    AnalyticsFacade.logEvent("bitmap_load_error", mapOf("path" to path))
                }
            } else {
                try {
                    result = decodeBitmap()
                    if (result == null) {
                        e = RsError("error", "Unknown error")
                    }
                } catch (e1: OutOfMemoryError) {
                    Logger.analyticsAssert("BitmapLoadTask.OutOfMemory", ("\n     " + "myPath=" + path + ", e..." + "\n     " + Logger.stackTraceOf(e1) + "\n     ").trimIndent())
                    e = RsError("outOfMemory", "Out of memory")
                } catch (error: RsError) {
                    e = error
                } catch (error: Error) {
                    e = RsError("error", Localizer.translate("Error"), error.message)
                }
            }
            // Crossing back to threadController keeps onLoadFinish and the BitmapManager calls on
            // the background thread that they check for.
            threadController.post {
                onLoadFinish(result, e)
            }
        }
    }

    companion object {
        /**
         * If true, bitmaps are loaded into a NativeBitmap buffer instead of being decoded with BitmapFactory.
         */

        var useAssetLoader = true
    }
}
