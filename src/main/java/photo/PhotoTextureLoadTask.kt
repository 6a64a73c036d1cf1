/*
 * Loads a landscape photo on a background thread and decodes it at a reduced size. It cuts the
 * photo with an optional mask and turns the result into texture data for a BitmapTexture. doStart
 * and doRetry spawn a thread running loadLandscape, which picks the source and reads the photo
 * bounds to choose a power-of-two sample size. It then decodes, masks and renders, doubling the
 * sample size after each OutOfMemoryError. Results and errors go back to the task's owner thread
 * as posted actions, where doFinish moves the texture data into the texture. sourceBitmap,
 * maskBitmap and textureData carry state between these steps and are recycled or released as each
 * step ends.
 */
package photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import app.core.Action2
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.bitmap2.BitmapRotation
import app.bitmap2.NativeBitmap
import app.debug2.Localizer
import d8.BlurProcessor
import utils.ExifReader
import utils.ScreenUtils
import app.check.Assertions
import math.FloatMath.ceilToInt
import app.prompt.Log2
import app.prompt.SystemContext
import app.prompt.DisplayFlags
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.file.Streams
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent
import app.texture.BitmapTexture
import app.compat.DeviceUtils
import app.compat.IoUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.IntBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

class PhotoTextureLoadTask(
    texture: BitmapTexture,
    private val landscapeViewInfo: LandscapeViewInfo
) : TextureLoadTask() {
    /**
     * When true, renderLandscapeBitmap copies the mask's alpha into alphaBitmap before the mask is
     * recycled.
     */
    private var extractAlpha = false
    /**
     * Built on the load thread; doFinish hands it to the texture and clears the field, and cancel
     * or error paths release it.
     */
    private var textureData: NativeBitmap? = null
    /**
     * Power of two used as BitmapFactory inSampleSize; set from the photo bounds, doubled on each
     * out-of-memory retry, and copied to the texture in doFinish.
     */
    private var sampleSize = 0
    /**
     * Decoded, rotated photo; renderLandscapeBitmap clears it once it has handed the bitmap on, so
     * recycleBitmaps does not free the result.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Mask for the current attempt, or null when the landscape has none.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Only set when extractAlpha is true and a mask was found.
     */
    var alphaBitmap: Bitmap? = null
        private set

    /**
     * Zip file
     */
    private var zipFile: ZipFile? = null

    /**
     * Landscape directory, used when the landscape is not a zip file
     */
    private var landscapeDir: File? = null

    /**
     * If true, the first `width` elements of the texture buffer are set to 0 (transparent).
     */
    private var clearBuffer = false
    /**
     * Set when the landscape id is a content URI; openStream then scans a zip read through the
     * ContentResolver.
     */
    private var contentUrl = false

    /**
     * Indicates that this is an assets landscape.
     */
    private var assetsUrl = false

    /**
     * Passed to TextureUtil.createTexture; the Factory sets it to 0 for the night view.
     */
    private var backgroundColor = 0xFFFFFF

    /**
     * userCanRetryAfterError lets the base task call doRetry, which starts a new load thread.
     */
    init {
        this.baseTexture = texture
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.name = name
        userCanRetryAfterError = true
    }

    /**
     * A new thread is started for each start or retry, so decoding never runs on the owner thread.
     */
    private fun startLoadThread() {
        Thread { loadLandscape() }.start()
    }

    private fun loadLandscape() {
        val landscapeInfo = landscapeViewInfo.landscapeInfo
        try {
            if (LandscapeInfo.isContentUrl(landscapeInfo.id)) {
                contentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(landscapeInfo.id)) {
                assetsUrl = true
            } else {
                val landscapeLocalPath = checkNotNull(landscapeInfo.localPath)
                val fileOrDir = File(landscapeLocalPath)
                // A path that is a file is opened as a zip archive; any other path is read as a
                // directory of loose files.
                if (fileOrDir.isFile()) {
                    if (!fileOrDir.exists()) {
                        reportError(RsError("error", "file NOT found " + landscapeLocalPath))
                        return
                    }
                    zipFile = ZipFile(fileOrDir.getAbsolutePath())
                } else {
                    landscapeDir = fileOrDir
                }
            }
        } catch (e: FileNotFoundException) {
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        } catch (e: IOException) {
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        }

        // Fallback before the bounds pass; the value below replaces it when the bounds are read.
        sampleSize = 1
        var photoStream: InputStream? = null
        try {
            // The photo is named "<view id>_photo.jpg" when the view has an id, otherwise
            // "photo.jpg".
            var photoFileName = "photo.jpg"
            val landscapeId = landscapeViewInfo.id
            if (landscapeId != null) photoFileName = landscapeId + "_photo.jpg"
            photoStream = openStream(photoFileName)
            if (photoStream == null) {
                reportError(RsError("error", "Can't open " + photoFileName))
                return
            }
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(photoStream, null, options)
            // Only bounds were read from this stream; decodeBitmap opens a fresh one for the
            // pixels.
            IoUtils.closeQuietly(photoStream)

            // A photo narrower than the longer screen side gives a ratio of 0, which sampleSizeFor
            // turns into 1; a ratio of 3 rounds down to 2.
            val screenWidth = DisplayFlags.getScreenWidth()
            val screenHeight = DisplayFlags.getScreenHeight()
            // Sample size is the photo's width divided by the longer screen side, rounded down and
            // then passed to sampleSizeFor. For example, a 4000 px wide photo on a 1920x1080
            // screen gives floor(4000/1920) = 2. Only the bounds are decoded here, so no pixel
            // memory is used yet.
            sampleSize = sampleSizeFor(floor(options.outWidth.toFloat() / max(screenWidth, screenHeight)).toInt(), false)
        } catch (e: IOException) {
            IoUtils.closeQuietly(photoStream)
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        } catch (e: IllegalArgumentException) {
            reportError(RsError("error", Localizer.translate("Error"), e.message))
            return
        }

        // increase the sample size until the bitmap fits into memory
        while (sampleSize <= 16) {
            try {
                val bitmap = decodeBitmap()
                sourceBitmap = bitmap
                Assertions.assertNotNull(bitmap, "Can't load bitmap")
                if (bitmap == null) {
                    Log2.error("Can't load bitmap")
                    reportError(RsError("error", "Can't load landscape"))
                    return
                }

                maskBitmap?.recycle()
                // Orientation 0 is passed because decodeBitmap has already rotated the photo.
                maskBitmap = readMask(bitmap, 0)
                val bitmapOfThisTask = renderLandscapeBitmap()
                textureData = TextureUtil.createTexture(bitmapOfThisTask, checkNotNull(getName()), backgroundColor)
                // The rendered bitmap is freed as soon as texture data has been built from it.
                bitmapOfThisTask.recycle()
                break
            } catch (e: IOException) {
                reportError(RsError("error", Localizer.translate("Error"), e.message))
                return
            } catch (e: OutOfMemoryError) {
                // retry with a bigger sample size
            } finally {
                // Runs on break, return and retry alike, so no source or mask bitmap outlives an
                // attempt.
                recycleBitmaps()
            }

            // Example: after failing at 8 the next try uses 16; failing at 16 makes it 32, which
            // ends the loop with an error.
            sampleSize *= 2
        }

        if (sampleSize > 16) {
            reportError(RsError("error", Localizer.translate("Landscape load error")))
            return
        }

        // Zeroes the first data.width ints of the buffer's backing array, which is the first pixel
        // row when one int holds one pixel.
        if (clearBuffer) {
            val data = checkNotNull(textureData)
            val buffer = data.getBuffer() as IntBuffer
            for (i1 in 0..<data.width) {
                buffer.array()[i1] = 0
            }
        }

        finishLoad()
    }

    /**
     * Hands the error to the owner thread, where errorFinish runs.
     */
    private fun reportError(rsError: RsError) {
        val thread = getThreadController()
        thread.postAction(object : Action2 {
            override fun run() {
                // BuildConfig.pendingTasks is decremented on both the error path and the finish
                // path, so every load posts exactly one decrement.
                BuildConfig.pendingTasks -= 1L
                errorFinish(rsError)
            }
        })
    }

    /**
     * On the owner thread this only cleans up a task that is already finished; it neither calls
     * finish nor changes pendingTasks.
     */
    private fun finishLoad() {
        val thread = getThreadController()
        if (thread.isOwnerThread()) {
            if (isFinished) {
                recycleBitmaps()
                // release texture data if the task did not succeed
                if (!isSuccess) {
                    releaseTextureData()
                }
            }

            return
        }

        // From the load thread the result is posted; if the task finished meanwhile, for example
        // by cancel, the bitmaps are freed and unused data released instead of finishing.
        thread.postAction(object : Action2 {
            override fun run() {
                BuildConfig.pendingTasks -= 1L

                if (isFinished) {
                    recycleBitmaps()
                    // release texture data if the task did not succeed
                    if (!isSuccess) {
                        releaseTextureData()
                    }
                    return
                }

                finish()
            }
        })
    }

    @Throws(IOException::class)
    private fun openStream(fileName: String): InputStream? {
        val context = SystemContext.getInstance().context
        if (contentUrl) {
            val uri = landscapeViewInfo.landscapeInfo.id
            val resolver = context.getContentResolver()
            val stream = resolver.openInputStream(Uri.parse(uri))
            val zipStream = ZipInputStream(stream)
            var entry: ZipEntry? = null
            // Entries are scanned in order; the returned ZipInputStream is positioned at the
            // match, so reading it yields only that entry's bytes.
            while ((zipStream.getNextEntry().also { entry = it }) != null) {
                if (entry!!.name == fileName) {
                    return zipStream
                }
            }
            zipStream.close()
            return null
        }

        if (assetsUrl) {
            val path = landscapeViewInfo.landscapeInfo.localPath + "/" + fileName
            // AssetManager.open throws FileNotFoundException for a missing asset instead of
            // returning null; readMask catches that case.
            var stream = AppHolder.context.assets.open(path)
            return stream
        }

        val zip = zipFile
        if (zip == null) {
            val file = File(landscapeDir, fileName)
            if (file.exists()) {
                val stream = FileInputStream(file)
                return stream
            }
            return null
        }

        val entry = zip.getEntry(fileName)
        if (entry == null) return null
        return zip.getInputStream(entry)
    }

    @Throws(IOException::class)
    private fun decodeBitmap(): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        var bitmap: Bitmap? = null
        try {
            var photoFileName: String = "photo.jpg"
            val landscapeId: String? = landscapeViewInfo.id
            if (landscapeId != null) photoFileName = landscapeId + "_photo.jpg"
            val inputStream: InputStream? = openStream(photoFileName)
            if (inputStream == null) {
                throw IOException("Error opening stream for " + photoFileName)
            }
            val b: ByteArray = Streams.readAllBytes(inputStream)
            inputStream.close()
            val byteStream: InputStream = ByteArrayInputStream(b)

            val orientation: Int = ExifReader.readOrientation(byteStream)
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.size, options)
            if (bitmap == null) {
                // A photo that cannot be decoded is deleted, which deleteFile does only for
                // non-zip landscapes, and the IOException stops the load.
                deleteFile(photoFileName)
                throw IOException("Can't load photo")
            }
            bitmap = BitmapRotation.rotate(bitmap, orientation)
            return bitmap
        } catch (oom: OutOfMemoryError) {
            bitmap?.recycle()
            throw oom
        }
    }

    /**
     * Null-safe and repeatable, since each field is cleared after recycling.
     */
    private fun recycleBitmaps() {
        sourceBitmap?.recycle()
        sourceBitmap = null
        maskBitmap?.recycle()
        maskBitmap = null
    }

    private fun releaseTextureData() {
        textureData?.release(checkNotNull(getName()))
        textureData = null
    }

    /**
     * Zip-based landscapes are never modified; only a loose file is removed.
     */
    private fun deleteFile(fileName: String) {
        if (zipFile != null) return
        val file = File(landscapeDir, fileName)
        if (file.exists()) file.delete()
    }

    /**
     * Without a mask the photo is returned as is. Otherwise the possibly blurred mask is drawn
     * with DST_OUT, which multiplies the photo's alpha by one minus the mask's alpha, so opaque
     * mask pixels become transparent.
     */
    private fun renderLandscapeBitmap(): Bitmap {
        val landscapeInfo = landscapeViewInfo.landscapeInfo
        val photoBitmap = checkNotNull(sourceBitmap)
        if ((photoBitmap.width <= 0) || (photoBitmap.height <= 0)) {
            throw IllegalStateException("Unexpected bitmap dimensions, width=" + photoBitmap.width + ", height=" + photoBitmap.height + ", landscapeLocalPath=" + landscapeInfo.localPath)
        }

        val maskBitmap = maskBitmap ?: return photoBitmap
        photoBitmap.setHasAlpha(true)
        val blurRadius = landscapeViewInfo.manifest.maskBlurRadius
        val blur = !blurRadius.isNaN() && blurRadius > 0
        var blurBitmap: Bitmap = maskBitmap
        if (blur) {
            // The manifest radius is widened before blurring, e.g. radius 0.5 gives 1 + 24 × 0.5 =
            // 13.
            val size = 1 + 24.toFloat() * blurRadius
            val scale = landscapeViewInfo.manifest.maskBlurScale
            Log2.info("PhotoTextureLoadTask", "renderLandscapeBitmap: blurRadius=%f, scale=%f", size, scale)
            val blurrer = BlurProcessor(SystemContext.getInstance().context)
            blurBitmap = checkNotNull(blurrer.blur(maskBitmap, size, scale))
            blurrer.dispose()
        }

        // When the check is on, a second BlurProcessor is created and disposed only to record any
        // exception, with the CPU architecture, in crash reports.
        if (BuildConfig.enableBlurCheck && blur) {
            try {
                val blurrer = BlurProcessor(SystemContext.getInstance().context)
                blurrer.dispose()
            } catch (e: Exception) {
                CrashReporter.ErrorReporter.setStringKey("os.arch", System.getProperty("os.arch"));
                CrashReporter.ErrorReporter.recordException(e)
            }
        }

        val canvas = Canvas()
        canvas.setBitmap(photoBitmap)
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        canvas.drawBitmap(blurBitmap, 0f, 0f, paint)
        if (blur) {
            // Only a blurred copy is recycled here; without blur blurBitmap is the mask itself,
            // recycled below.
            blurBitmap.recycle()
        }

        if (extractAlpha) {
            alphaBitmap = maskBitmap.extractAlpha()
        }

        maskBitmap.recycle()
        // Cleared so recycleBitmaps does not recycle the mask a second time.
        this.maskBitmap = null

        // Blurs by halving and restoring the size, e.g. 2000×1000 to 1000×500 and back. SRC_ATOP
        // keeps blur2's alpha and paints the sharp photo over it, so cut edges get a soft fringe.
        if (landscapeViewInfo.manifest.isOutlineBlurRequired) {
            var blur1: Bitmap? = null
            val blur2: Bitmap
            try {
                blur1 = Bitmap.createScaledBitmap(photoBitmap, photoBitmap.width / 2, photoBitmap.height / 2, true)
                if (blur1 == null) {
                    CrashReporter.ErrorReporter.setStringKey("landscapeId", landscapeViewInfo.landscapeInfo.id)
                    // A null scaled bitmap is turned into OutOfMemoryError so the load loop
                    // retries with a larger sample size.
                    throw OutOfMemoryError("blur1 is null")
                }
                blur2 = Bitmap.createScaledBitmap(blur1, photoBitmap.width, photoBitmap.height, true)
                if (blur2 == null) {
                    CrashReporter.ErrorReporter.setStringKey("landscapeId", landscapeViewInfo.landscapeInfo.id)
                    throw OutOfMemoryError("blur2 is null")
                }
            } catch (oom: OutOfMemoryError) {
                blur1?.recycle()
                throw oom
            }

            blur1?.recycle()
            val blur2Canvas = Canvas()
            val blur2Paint = Paint()
            blur2Canvas.setBitmap(blur2)
            blur2Paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            blur2Canvas.drawBitmap(photoBitmap, 0f, 0f, blur2Paint)
            photoBitmap.recycle()
            // The caller now owns only blur2; clearing the field keeps recycleBitmaps from
            // touching the recycled photo.
            sourceBitmap = null
            return blur2
        }

        // Cleared so the finally block in loadLandscape does not free the bitmap before texture
        // data is built from it.
        sourceBitmap = null
        return photoBitmap
    }

    @Throws(IOException::class)
    private fun resetOrReopenStream(inputStream: InputStream, fileName: String): InputStream {
        var stream = inputStream
        try {
            stream.reset()
        } catch (e: IOException) {
            IoUtils.closeQuietly(stream)
            stream = checkNotNull(openStream(fileName))
        }

        return stream
    }

    /**
     * On cancel or error the pending data is released. Otherwise the texture takes it, and the
     * field is cleared so later cleanup cannot free data the texture now holds.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled || error != null) {
            releaseTextureData()
            return
        }

        val bitmapTexture = requireBaseTexture() as BitmapTexture
        val data = checkNotNull(textureData)
        bitmapTexture.replaceBitmap(data)
        textureData = null
        bitmapTexture.sampleSize = sampleSize
    }

    override fun doRetry(retry: Boolean) {
        // The retry flag is ignored; every retry reloads from the start on a new thread.
        startLoadThread()
    }

    override fun doStart() {
        // Counted as pending until the posted finish or error takes it off again.
        BuildConfig.pendingTasks += 1L
        startLoadThread()
    }

    @Throws(IOException::class)
    fun readMask(photo: Bitmap, orientation: Int): Bitmap? {
        var maskStream: InputStream? = null
        var mask: Bitmap? = null
        try {
            var maskFileName = "mask.png"
            val landscapeId = landscapeViewInfo.id
            if (landscapeId != null) maskFileName = landscapeId + "_mask.png"
            try {
                maskStream = openStream(maskFileName)
            } catch (e: FileNotFoundException) {
                return null
            }
            if (maskStream == null) {
                return null
            }

            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            // mark needs a stream that supports it, so unsupported streams are wrapped in a
            // buffer.
            if (!maskStream.markSupported()) {
                maskStream = BufferedInputStream(maskStream)
            }
            maskStream.mark(maskStream.available())
            BitmapFactory.decodeStream(maskStream, null, opt)
            val w = opt.outWidth
            val h = opt.outHeight
            maskStream = resetOrReopenStream(maskStream, maskFileName)
            val decodeOpt = BitmapFactory.Options()

            // load and scale the mask
            val scaleNeeded = h < photo.getHeight() || w < photo.getWidth()
            // Example: a 4000-wide mask over a 1000-wide photo gives ratio 4 and sample 4, i.e.
            // 1000 wide. A 3000-wide mask gives ratio 3, sample 2 and 1500 wide, so the mask can
            // stay larger than the photo.
            if (!scaleNeeded) {
                val sampleSize = sampleSizeFor(ceilToInt(w.toFloat() / photo.getWidth()), false)
                decodeOpt.inSampleSize = sampleSize
            } else {
                // we need to scale the bitmap, don't sample it
                decodeOpt.inSampleSize = 1
            }

            maskStream = resetOrReopenStream(maskStream, maskFileName)
            mask = BitmapFactory.decodeStream(maskStream, null, decodeOpt)

            if (mask == null) {
                deleteFile(maskFileName)
                val info = landscapeViewInfo.landscapeInfo
                val ss = "BitmapFactory.decodeStream() produced null" + ", inputStream=" + maskStream + ", opt=" + decodeOpt + ", landscape.url=" + info.id
                Log2.event("mask_decode_error", "url=" + info.id)
                reportError(RsError("error", Localizer.translate("Landscape load error"), ss))
                return null
            }

            // Only widths set the factor, and it is used on both axes, e.g. a 500-wide mask on a
            // 1000-wide photo scales by 2.
            val scale = if (scaleNeeded) photo.getWidth().toFloat() / w else 1f
            // A new bitmap is made only when rotation or upscaling is needed; the source mask is
            // then recycled.
            if ((orientation != 0) || (scale > 1)) {
                try {
                    val matrix = Matrix()
                    matrix.setRotate(orientation.toFloat())
                    matrix.postScale(scale, scale)
                    val newMask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), matrix, false)
                    mask.recycle()
                    return newMask
                } catch (rte: NullPointerException) {
                    // gather details about the failure
                    val memory = DeviceUtils.getAvailableMemory()
                    val size = ScreenUtils.screenSize(SystemContext.getInstance().context)
                    val displayW = size[0]
                    val displayH = size[1]
                    val sampleSizeData = String.format("sampleSize: %d", sampleSize)
                    val photoW = String.format("photo: w=%d, h=%d", photo.width, photo.height)
                    val maskW = String.format("mask: w=%d, h=%d", mask.width, mask.height);
                    val orientationData = String.format("orientation: %d", orientation)

                    Log2.event("NPE in readMask 2", "available memory: " + memory + ";" + "display: w=" + displayW + "h=" + displayH + ";" + sampleSizeData + ";" + photoW + ";" + maskW + ";" + orientationData + ";")
                    // rethrow as OutOfMemoryError
                    throw OutOfMemoryError("NPE in read mask")
                }
            }
        } catch (oom: OutOfMemoryError) {
            // The decoded mask is freed before rethrowing so the retry loop gets the memory back.
            mask?.recycle()
            throw oom
        } catch (arg: IllegalArgumentException) {
            reportError(RsError("error", Localizer.translate("Landscape load error"), arg.message))
        } finally {
            // Closes whichever stream is current, including one reopened by resetOrReopenStream.
            IoUtils.closeQuietly(maskStream)
        }

        return mask
    }

    /**
     * Read on the load thread, so it must be set before the task starts.
     */
    fun setClearBuffer(clearBuffer: Boolean) {
        this.clearBuffer = clearBuffer
    }

    fun setExtractAlpha(extractAlpha: Boolean) {
        this.extractAlpha = extractAlpha
    }

    fun setBackgroundColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor
    }

    /**
     * Builds a new task for each create call, giving the night view a background of 0 and passing
     * on the clearBuffer setting.
     */
    class Factory(private val texture: BitmapTexture, private val landscapeViewInfo: LandscapeViewInfo) : TextureLoadTask.LoaderFactory() {
        private var clearBuffer = false

        override fun create(): TextureLoadTask {
            var task = PhotoTextureLoadTask(texture, landscapeViewInfo)
            if (LandscapeViewInfo.ID_NIGHT == landscapeViewInfo.id) {
                task.setBackgroundColor(0)
            }
            task.setClearBuffer(clearBuffer)
            return task
        }

        fun setClearBuffer(clearBuffer: Boolean) {
            this.clearBuffer = clearBuffer
        }
    }

    companion object {
        /**
         * Returns the largest power of two not above w, or the smallest not below it when roundUp
         * is set, using log base 2. Example: w = 5 gives log2 ≈ 2.32, so 4, or 8 with roundUp; w ≤
         * 0 gives 1.
         */
        fun sampleSizeFor(w: Int, roundUp: Boolean): Int {
            if (w <= 0) return 1

            // find closest int power of 2
            val d = ln(w.toDouble()) / ln(2.0)
            return 2.0.pow((if (roundUp) ceil(d) else floor(d))).toInt()
        }
    }
}
