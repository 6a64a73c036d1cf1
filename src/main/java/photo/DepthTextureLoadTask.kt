/*
 * Decodes a landscape's depth image into a single-channel byte texture and hands it to the
 * BitmapTexture given at construction. The image can come from a zip behind a content URI, from
 * app assets, from a local zip file or from a plain directory. doStart and doRetry start a worker
 * thread, which picks the source, reads the image size and then decodes at growing sample sizes
 * until memory suffices or the size passes 16. The outcome is posted back to the owner thread
 * through threadController, and there doFinish swaps the new channel texture into the
 * BitmapTexture. The flags isContent and isAssets and the fields zipFile and landscapeDir record
 * the chosen source and steer every later openStream call.
 */
package photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.bitmap2.BitmapRotation
import app.bitmap2.ByteTexture
import app.compat.IoUtils
import app.core.Action2
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.prompt.DisplayFlags
import app.prompt.SystemContext
import utils.ExifReader
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.max
import app.debug2.Localizer
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent
import app.texture.BitmapTexture
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * fileName is resolved against the landscape's id or localPath each time a stream is opened, so
 * the same task can reopen the file for the size probe, the decode and a rewind fallback.
 */
class DepthTextureLoadTask(
    private val texture: BitmapTexture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String,
) : TextureLoadTask() {
    /**
     * Floor for the computed sample size, set through setMinSampleSize (usually by Factory); 0
     * adds no floor.
     */
    private var minSampleSize = 0
    private var isContent = false
    private var isAssets = false
    /**
     * Channel texture built on the worker thread; doFinish hands it to the BitmapTexture on
     * success, and the cancel paths release it under the task name and clear it.
     */
    private var texture2: ByteTexture? = null
    /**
     * BitmapFactory inSampleSize for the current attempt; it doubles after each out-of-memory
     * failure and is copied to the texture on success.
     */
    private var sampleSize = 0
    /**
     * Holds the decoded bitmap only between decoding and channel extraction; recycleBitmap clears
     * it in the loop's finally.
     */
    private var bitmap: Bitmap? = null

    /**
     * Set only when localPath is a regular file; closed in startLoading's finally once
     * loadLandscape returns.
     */
    private var zipFile: ZipFile? = null

    private var landscapeDir: File? = null

    /**
     * The task name is built from id and file, e.g. id abc and file depth.png give
     * "DepthTextureLoadTask, url=abc/depth.png". The texture takes the same name, which is also
     * the key passed to release.
     */
    init {
        this.baseTexture = texture
        this.name = "DepthTextureLoadTask, url=" + landscapeInfo.id + "/" + fileName
        texture.name = this.name
        userCanRetryAfterError = true
    }


    /**
     * Checks the file on the caller's thread, then runs all stream and decode work on a new
     * thread.
     */
    private fun startLoading() {
        val path = this.landscapeInfo.localPath + "/" + this.fileName
        val outputFile = File(path)
        when {
            (!outputFile.isFile) -> {}
            (!outputFile.exists()) -> {
                errorFinish(RsError("error", "file missing"))
                return
            }
        }
        // The finally closes any zip opened by loadLandscape, even when it returns early with an
        // error.
        kotlin.concurrent.thread {
            try {
                loadLandscape()
            } finally {
                IoUtils.closeQuietly(zipFile)
            }
        }
    }

    /**
     * Worker-thread body in three stages: choose the source, probe the image width, then decode
     * with retries. It ends in reportError, in completeLoad, or silently when the bitmap comes
     * back recycled.
     */
    private fun loadLandscape() {
        val id = checkNotNull(landscapeInfo.id)
        try {
            // Content and asset ids only set a flag. Any other id uses localPath, which is opened
            // as a zip when it is a regular file and treated as a directory otherwise.
            when {
                (LandscapeInfo.isContentUrl(id)) -> isContent = true
                (LandscapeInfo.isAssetsUrl(id)) -> isAssets = true
                else -> {
                    val path = checkNotNull(landscapeInfo.localPath)
                    val file = File(path)
                    when {
                        (file.isFile) -> {
                            if (!file.exists()) {
                                reportError(RsError("error", "file NOT found " + path))
                                return
                            } else {
                                this.zipFile = ZipFile(file.absolutePath)
                            }
                        }
                        else -> {
                            landscapeDir = file
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        } catch (e: IOException) {
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        }

        this.sampleSize = 1
        var inputStream: InputStream? = null
        try {
            inputStream = openStream(this.fileName)
            if (inputStream == null) {
                reportError(RsError("error", "Can't open " + this.fileName))
                return
            }
            var options: BitmapFactory.Options
            var displayWidth: Int
            var displayHeight: Int
            var sampleSize: Int
            // inJustDecodeBounds makes decodeStream fill outWidth without allocating pixels;
            // options and options2 are the same object.
            val options2 = BitmapFactory.Options().also { options = it; it.inJustDecodeBounds = true }
            BitmapFactory.decodeStream(inputStream, null, options2)
            // The probe stream is closed because decodeBitmap opens a fresh one from the start.
            IoUtils.closeQuietly(inputStream)
            displayWidth = DisplayFlags.getScreenWidth()
            displayHeight = DisplayFlags.getScreenHeight()
            // For example, a width of 4000 on a screen whose longer side is 1000 gives 4. Floor
            // gives 0 when the image is narrower than that side; the result is rounded down to a
            // power of two and never drops below minSampleSize.
            sampleSize =  Math.floor((options.outWidth.toFloat() / max(
                displayWidth, displayHeight)).toDouble()).toInt()
            // max keeps the configured floor, so a minSampleSize of 4 overrides a computed 1.
            this.sampleSize = max(PhotoTextureLoadTask.sampleSizeFor(sampleSize, false), this.minSampleSize)
        } catch (e: IOException) {
            IoUtils.closeQuietly(inputStream)
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        }
        // Each pass decodes at the current size. An OutOfMemoryError falls through to the
        // doubling, so a start of 2 tries 2, 4, 8 and 16, and the loop stops at 32.
        while (this.sampleSize <= 16) {
            try {
                bitmap = decodeBitmap()
                val bm = bitmap
                when {
                    bm == null -> {
                        CrashReporter.setStringKey("landscapeId", id)
                        CrashReporter.recordException(IllegalStateException("Can't load landscape image"))
                        reportError(RsError("error", "Can't load landscape"))
                        return
                    }
                    // This branch records diagnostics and returns without posting either an error
                    // or a completion.
                    bm.isRecycled -> {
                        CrashReporter.setStringKey("landscapeId", id)
                        CrashReporter.setBoolKey("cancelled", this.isCancelled)
                        CrashReporter.setBoolKey("disposed", this.isDisposed)
                        CrashReporter.recordException(IllegalStateException("Bitmap recycled"))
                        return
                    }
                    else -> {
                        val bm2 = bitmap
                        // ALPHA_8 bitmaps keep their values in the alpha channel and other configs
                        // are read from red, so the matching channel goes into the byte texture.
                        val  channelId = if (bm2!!.getConfig() ==  Bitmap.Config.ALPHA_8)  TextureUtil.alphaChannelId else  TextureUtil.redChannelId
                        texture2 =  TextureUtil.createChannelTexture(bm2, channelId, name)
                        break
                    }
                }

            } catch (e: IOException) {
                reportError(RsError("error", Localizer.translate("Error"), e.message))
                return
            }
            catch (e: OutOfMemoryError) {
                // retried below with a doubled sample size
            }
            finally {
                // The bitmap is recycled on every pass, including a successful one after texture2
                // is built.
                recycleBitmap()
            }
            this.sampleSize *= 2
        }
        // Only reached when every attempt up to 16 ran out of memory.
        if (this.sampleSize > 16) {
            reportError(RsError("error", "Can't load landscape"))
            return
        }
        completeLoad()
    }

    /**
     * Posts to the owner thread. If the task is already cancelled or has an error, it only frees
     * texture2 and the bitmap; otherwise it lowers the pending counter and fails the task.
     */
    private fun reportError(b: RsError) {
        threadController.postAction(object : Action2 {
            override fun run() {
                when {
                    (isCancelled || error != null) -> {
                        val c = texture2
                        if (c != null) {
                            c.release(checkNotNull(name))
                            texture2 = null
                        }
                        recycleBitmap()
                    }
                    else -> {
                        // pendingTasks drops once per task that ends here or through finish in
                        // completeLoad.
                        BuildConfig.pendingTasks -= 1L
                        errorFinish(b)
                    }
                }
            }
        })
    }

    /**
     * Returns at once when called on the owner thread. From the worker it posts finish, or on
     * cancellation frees texture2 and the bitmap, so doFinish has nothing to install.
     */
    private fun completeLoad() {
        if (threadController.isOwnerThread()) {
            return
        }
        threadController.postAction(object : Action2 {
            override fun run() {
                when {
                    isCancelled -> {
                        val c = texture2
                        if (c != null) {
                            c.release(checkNotNull(name))
                            texture2 = null
                        }
                        recycleBitmap()
                    }
                    else -> {
                        BuildConfig.pendingTasks -= 1L
                        finish()
                    }
                }
            }
        })
    }

    @Throws(IOException::class)
    private fun openStream(path: String): InputStream? {
        var inputStream: InputStream? = null
        val context: Context =  SystemContext.getInstance().context
        when {
            (this.isContent) -> {
                val url = this.landscapeInfo.id
                inputStream = context.contentResolver.openInputStream(Uri.parse(url))
                val zipInputStream = ZipInputStream(inputStream)
                while (true) {
                    val zipEntry = zipInputStream.nextEntry ?: break
                    if (zipEntry.name != path) continue
                    // The ZipInputStream, now positioned at the matching entry, becomes the
                    // returned stream.
                    inputStream = zipInputStream
                    break
                }
                // No entry matched, so the zip stream is closed and null is returned.
                if (inputStream !== zipInputStream) {
                    zipInputStream.close()
                    inputStream = null
                }
            }
            (this.isAssets) -> inputStream = AppHolder.context.assets.open(this.landscapeInfo.localPath + "/" + path)
            else -> {
                val zipFile = this.zipFile
                when {
                    (zipFile == null) -> {
                        val file = File(this.landscapeDir, path)
                        when {
                            (!file.exists()) -> {}
                            else -> inputStream = FileInputStream(file)
                        }
                    }
                    else         -> {
                        val entry = zipFile.getEntry(path)
                        when {
                            (entry != null) -> inputStream = zipFile.getInputStream(entry)
                        }
                    }
                }
            }
        }
        return inputStream
    }

    @Throws(IOException::class)
    private fun decodeBitmap(): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = this.sampleSize
        options.inMutable = true
        var inputStream: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = openStream(this.fileName)
            checkNotNull(inputStream)
            // A BufferedInputStream is used when the source lacks mark support, so resetStream can
            // try to rewind after ExifReader has read from it.
            if (!inputStream.markSupported()) {
                inputStream = BufferedInputStream(inputStream)
            }
            val orientation = ExifReader.readOrientation(inputStream)
            inputStream = resetStream(inputStream, this.fileName)
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
            when {
                (bitmap == null) -> {
                    // A file that decodes to nothing is deleted before the IOException, so a later
                    // load does not hit it again; zip sources are left alone.
                    deleteCachedFile()
                    throw IOException("Can't load photo")
                }
                else         -> bitmap = BitmapRotation.rotate(bitmap, orientation)
            }
            return bitmap
        } catch (e: OutOfMemoryError) {
            when {
                (bitmap == null) -> {
                    throw e
                }
                else         -> {
                    // Running out of memory after decoding frees the bitmap and any texture2,
                    // records the failure and returns null, which loadLandscape reports as an
                    // error.
                    bitmap.recycle()
                    val byteTexture = this.texture2
                    byteTexture?.release(checkNotNull(this.name))
                    CrashReporter.setStringKey("landscapeId", this.landscapeInfo.id)
                    CrashReporter.recordException(e)
                    return null
                }
            }
        } finally {
            IoUtils.closeQuietly(inputStream)
        }
    }

    private fun recycleBitmap() {
        val bitmap = this.bitmap
        when {
            (bitmap != null) -> {
                bitmap.recycle()
                this.bitmap = null
            }
        }
    }

    /**
     * Removes only a loose file; when a zip was opened, nothing is deleted.
     */
    private fun deleteCachedFile() {
        when {
            (this.zipFile != null) -> return
        }
        val file = File(this.landscapeDir, this.fileName)
        when {
            (file.exists()) -> file.delete()
        }
    }

    @Throws(IOException::class)
    private fun resetStream(stream: InputStream, path: String): InputStream? {
        var stream1 = stream
        try {
            stream1.reset()
            return stream1
        } catch (e: IOException) {
            IoUtils.closeQuietly(stream1)
            return openStream(path)
        }
    }

    /**
     * Runs once the task ends. Only on success does it move texture2 into the BitmapTexture and
     * record the sample size used.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        when {
            (isCancelled || this.error != null) -> return
            else -> {
                val c = checkNotNull(this.texture2)
                this.texture.replaceBitmap(c)
                this.texture.sampleSize = this.sampleSize
            }
        }
    }

    /**
     * A retry repeats the whole load, including the file check, the source choice and the size
     * probe.
     */
    override fun doRetry(b: Boolean) {
        startLoading()
    }

    override fun doStart() {
        startLoading()
    }

    /**
     * Takes effect only if called before start, since loadLandscape reads the value when computing
     * sampleSize.
     */
    fun setMinSampleSize(value: Int) {
        this.minSampleSize = value
    }

    /**
     * Each create call builds a new task and copies the factory's current minSampleSize into it.
     */
    class Factory(private val texture: BitmapTexture, private val landscapeInfo: LandscapeInfo,
                  private val fileName: String) : TextureLoadTask.LoaderFactory() {
        var minSampleSize = 0

        override fun create(): TextureLoadTask {
            val task = DepthTextureLoadTask(this.texture, this.landscapeInfo, this.fileName)
            task.setMinSampleSize(this.minSampleSize)
            return task
        }
    }
}
