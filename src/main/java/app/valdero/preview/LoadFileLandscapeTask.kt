/*
 * Loads a landscape's photo and optional mask as bitmaps on a background coroutine task, reading
 * them from a content URI zip, from app assets, or from a local zip file or folder. doRun first
 * calls openSource, which sets zipFile or folder for local landscapes, then computeSampleSize,
 * which picks a power-of-two downscale from the photo's bounds. It then decodes the photo and
 * mask, doubling sampleSize and retrying on OutOfMemoryError until it passes 16. Every read goes
 * through openStream, whose branch depends on the landscape id and on the zipFile and folder state
 * set earlier. Results are exposed through photoBitmap and maskBitmap, which are recycled and
 * cleared if the task was cancelled.
 */
package app.valdero.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import app.bitmap2.BitmapRotation

import app.compat.DeviceUtils
import app.compat.IoUtils

import app.core.AppHolder
import app.core.TimeUtils

import app.debug2.Localizer

import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext

import app.core.ThreadUtils

import app.check.Assertions
import utils.ExifReader
import utils.ScreenUtils

import rs.lib.mp.RsError
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.file.Streams
import rs.lib.mp.task.CoroutineTask

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

class LoadFileLandscapeTask(private val viewInfo: LandscapeViewInfo) : CoroutineTask(TimeUtils.getGlobalScope()) {
    /**
     * For local landscapes openSource sets either this or folder; when zipFile is null, openStream
     * and deleteCachedFile treat the source as a folder.
     */
    private var zipFile: ZipFile? = null
    private var folder: File? = null
    var photoBitmap: Bitmap? = null
        private set
    var maskBitmap: Bitmap? = null
        private set
    /**
     * Used as BitmapFactory inSampleSize for the photo: reset to 1 and then set by
     * computeSampleSize, and doubled by doRun after each OutOfMemoryError.
     */
    private var sampleSize = 1
    private val bitmapChanged: ObservableValue<Bitmap?> = ObservableValue<Bitmap?>(null)

    private val landscapeInfo: LandscapeInfo
        get() = viewInfo.landscapeInfo

    /**
     * Content and asset landscapes need no setup here, because openStream opens them anew on each
     * call; only local paths are prepared.
     */
    private fun openSource() {
        try {
            when {
                isContentLandscape() -> {
                }
                isAssetsLandscape() -> {
                }
                else -> {
                    val tmyPath = checkNotNull(landscapeInfo.localPath)
                    val source = File(tmyPath)
                    if (source.isFile()) {
                        if (!source.exists()) {
                            errorFinishThreadSafe(RsError("error", "file NOT found " + tmyPath))
                            return
                        }
                        zipFile = ZipFile(source.absolutePath)
                    } else {
                        // Any path that is not a regular file, including one that does not exist,
                        // is kept as a folder, so later lookups in it return null streams.
                        this.folder = source
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            errorFinishThreadSafe(RsError("error", Localizer.translate("Error"), e.message))
        } catch (e: IOException) {
            errorFinishThreadSafe(RsError("error", Localizer.translate("Error"), e.message))
        }
    }

    private fun isAssetsLandscape(): Boolean {
        val url = landscapeInfo.id
        return LandscapeInfo.isAssetsUrl(url)
    }

    private fun isContentLandscape(): Boolean {
        val url = landscapeInfo.id
        return LandscapeInfo.isContentUrl(url)
    }

    /**
     * Decodes only the bounds of the photo and divides its width by the larger display side. For
     * example, width 4000 on a 1080x1920 display gives 2.08, floored to 2, which stays 2. Width
     * 3000 gives 1, and a photo narrower than the display gives 0, which maps to 1.
     */
    private fun computeSampleSize() {
        var mySampleSize: Int
        var inputStream: InputStream? = null
        sampleSize = 1
        try {
            inputStream = openStream(PHOTO_FILE_NAME)
            if (inputStream == null) {
                errorFinishThreadSafe(RsError("error", "Can't open photo.jpg"))
                return
            }
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, opt)
            val displayWidth = DisplayFlags.getDisplayWidth()
            val displayHeight = DisplayFlags.getDisplayHeight()
            mySampleSize = roundToPowerOfTwo(
                floor(opt.outWidth.toFloat() / displayWidth.coerceAtLeast(displayHeight)).roundToInt(), false
            )
            sampleSize = mySampleSize
        } catch (t: IOException) {
            IoUtils.closeQuietly(inputStream)
            errorFinishThreadSafe(RsError("error", Localizer.translate("Error"), t.message))
            return
        } catch (t: IllegalArgumentException) {
            errorFinishThreadSafe(RsError("error", Localizer.translate("Error"), t.message))
            return
        }
        Log2.info(TAG, "loadSampleSize: " + mySampleSize)
    }

    @Throws(IOException::class)
    private fun openStream(fileName: String): InputStream? {
        val context = SystemContext.getInstance().context
        if (isContentLandscape()) {
            val fileUri = landscapeInfo.id
            val istr = context.contentResolver.openInputStream(Uri.parse(fileUri))
            val zis = ZipInputStream(istr)
            do {
                val ze: ZipEntry = zis.getNextEntry() ?: break
                if (fileName == ze.name) return zis
            } while (true)
            zis.close()
            return null
        } else if (isAssetsLandscape()) {
            val path = landscapeInfo.localPath
            val myPath = "$path/$fileName"
            val am = AppHolder.context.assets
            return am.open(myPath)
        } else {
            val zip = zipFile
            if (zip == null) {
                val file = File(folder, fileName)
                return if (file.exists()) {
                    FileInputStream(file)
                } else null
            }
            val ze = zip.getEntry(fileName) ?: return null
            return zip.getInputStream(ze)
        }
    }

    /**
     * A non-null viewInfo.id prefixes the name, so id "v1" reads "v1_photo.jpg". A failed decode
     * throws IOException and an IllegalArgumentException yields null, and doRun ends with an error
     * in both cases. OutOfMemoryError is rethrown so that doRun can retry with a larger
     * sampleSize.
     */
    @Throws(IOException::class)
    private fun decodePhoto(): Bitmap? {
        val opt = BitmapFactory.Options()
        opt.inSampleSize = sampleSize
        opt.inMutable = true
        var myPhotoBitmap: Bitmap? = null
        var fileName: String = PHOTO_FILE_NAME
        try {
            fileName = PHOTO_FILE_NAME
            val viewId = viewInfo.id
            if (viewId != null) {
                fileName = viewId + "_" + fileName
            }
            var photoInputStream = openStream(fileName) ?: throw IOException("Error opening stream for " + fileName)
            // The whole file is buffered so its bytes can be read twice, once for the EXIF
            // orientation and once for decoding, because the opened stream cannot be rewound.
            val photoBytes = Streams.readAllBytes(photoInputStream)
            photoInputStream.close()
            photoInputStream = ByteArrayInputStream(photoBytes)
            val photoOrientation = ExifReader.readOrientation(photoInputStream)
            myPhotoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, opt)
            if (myPhotoBitmap == null) {
                deleteCachedFile(fileName)
                throw IOException("Can't load photo")
            }
            // Applies the EXIF orientation to the photo here, which is why doRun passes
            // orientation 0 to readMask.
            myPhotoBitmap = BitmapRotation.rotate(myPhotoBitmap, photoOrientation)
            return myPhotoBitmap
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            myPhotoBitmap?.recycle()
            throw e
        }
        return null
    }

    /**
     * Deletes only from a folder source, and does nothing when a zip file is open.
     */
    private fun deleteCachedFile(fileName: String) {
        if (zipFile != null) return
        val file = File(folder, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Rewinds to the mark when possible. If reset throws, for example because more bytes were read
     * than the mark limit, the stream is closed and the entry is opened again.
     */
    @Throws(IOException::class)
    private fun resetStream(inputStream: InputStream, zipEntryName: String): InputStream? {
        var newStream: InputStream? = inputStream
        try {
            inputStream.reset()
        } catch (e: IOException) {
            IoUtils.closeQuietly(inputStream)
            newStream = openStream(zipEntryName)
        }
        return newStream
    }

    @Throws(IOException::class)
    fun readMask(photo: Bitmap, photoOrientation: Int): Bitmap? {
        var mask: Bitmap? = null
        var inputStream: InputStream? = null
        try {
            var maskFileName = MASK_FILE_NAME
            val viewId = viewInfo.id
            if (viewId != null) {
                maskFileName = viewId + "_" + maskFileName
            }
            inputStream = try {
                openStream(maskFileName)
            } catch (e: FileNotFoundException) {
                IoUtils.closeQuietly(inputStream)
                return null
            }
            val maskInputStream = inputStream ?: throw IOException("Error opening stream for " + maskFileName)
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            var inStream = maskInputStream
            // mark/reset needs a stream that supports marking, so a stream without support is
            // wrapped in a buffer before the bounds-only decode.
            if (!inStream.markSupported()) {
                inStream = BufferedInputStream(inStream)
            }
            inputStream = inStream
            inStream.mark(inStream.available())
            BitmapFactory.decodeStream(inStream, null, opt)
            val maskWidth = opt.outWidth
            val maskHeight = opt.outHeight
            inputStream = checkNotNull(resetStream(inStream, maskFileName))
            var needsRescale = false
            val maskOpt = BitmapFactory.Options()
            if (maskHeight >= photo.getHeight() && maskWidth >= photo.getWidth()) {
                maskOpt.inSampleSize = roundToPowerOfTwo((maskWidth.toFloat() / photo.getWidth()).roundToInt(), false)
            } else {
                maskOpt.inSampleSize = 1
                needsRescale = true
            }
            inputStream = resetStream(inputStream, maskFileName)
            mask = BitmapFactory.decodeStream(inputStream, null, maskOpt)
            if (mask == null) {
                deleteCachedFile(maskFileName)
                val detailMessage = "BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + maskOpt + ", landscape.url=" + landscapeInfo.id
                Log2.severe("mask_decode_error", "url=" + landscapeInfo.id)
                errorFinishThreadSafe(RsError("error", Localizer.translate("Landscape load error"), detailMessage))
                IoUtils.closeQuietly(inputStream)
                return null
            }
            var scale = if (needsRescale) photo.getWidth().toFloat() / maskWidth else 1.0f
            var scaleNeeded = scale > 1
            // When there is no rotation and no upscale, the decoded mask is returned as it is and
            // no second bitmap is created.
            if (photoOrientation == 0 && !scaleNeeded) {
                IoUtils.closeQuietly(inputStream)
                return mask
            }
            try {
                val matrix = Matrix()
                matrix.setRotate(photoOrientation.toFloat())
                matrix.setScale(scale, scale)
                val scaledMask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), matrix, false)
                mask.recycle()
                mask = scaledMask
            } catch (npe: NullPointerException) {
                val availableMemory = DeviceUtils.getAvailableMemory()
                val displaySize = ScreenUtils.screenSize(SystemContext.getInstance().context)
                val displayWidth = displaySize[0]
                val displayHeight = displaySize[1]
                val mySampleSize = String.format("mySampleSize: %d", sampleSize)
                val photo = String.format("photo: w=%d, h=%d", photo.getWidth(), photo.getHeight())
                val mask = String.format("mask: w=%d, h=%d", mask!!.getWidth(), mask!!.getHeight())
                val orientation = String.format("orientation: %d", photoOrientation)
                val info = "available memory: " + availableMemory + ";display: w=" + displayWidth + "h=" + displayHeight + ";" + mySampleSize + ";" + photo + ";" + mask + ";" + orientation + ";"
                Log2.severe("NPE in readMask 2", info)
                throw OutOfMemoryError("NPE in read mask")
            }
        } catch (e: IllegalArgumentException) {
            errorFinishThreadSafe(RsError("error", Localizer.translate("Landscape load error"), e.message))
        } catch (e: OutOfMemoryError) {
            mask?.recycle()
            throw e
        } finally {
            IoUtils.closeQuietly(inputStream)
        }
        return mask
    }

    /**
     * Computes log2 of the value and floors or ceils it, so 6 gives 4 when rounding down and 8
     * when rounding up. Zero or negative input gives 1.
     */
    fun roundToPowerOfTwo(value: Int, roundUp: Boolean): Int {
        if (value <= 0) return 1
        val doubleValue = ln(value.toDouble()) / ln(2.0)
        return 2.0.pow(
            (if (roundUp) ceil(doubleValue) else floor(doubleValue)).toDouble()
        ).toInt()
    }

    override fun doRun() {
        Log2.info(TAG, "doRun")

        ThreadUtils.sleep(5000L)

        openSource()
        computeSampleSize()

        // Retries until a decode succeeds or sampleSize would exceed 16; starting from 1, this
        // allows attempts at 1, 2, 4, 8 and 16.
        while (sampleSize <= 16) {
            try {
                val loadedBitmap = decodePhoto()
                photoBitmap = loadedBitmap
                Assertions.assertNotNull(loadedBitmap, "Can't load bitmap")
                if (loadedBitmap == null) {
                    Log2.error("Can't load bitmap")
                    errorFinishThreadSafe(RsError("error", "Can't load landscape"))
                    return
                }
                // Frees the mask left from an earlier attempt before a new one is read.
                maskBitmap?.recycle()

                maskBitmap = readMask(checkNotNull(photoBitmap), 0)
                if (photoBitmap == null) throw RuntimeException("myPictureBitmap is null")
                break
            } catch (e: IOException) {
                errorFinishThreadSafe(RsError("error", Localizer.translate("Error"), e.message))
                return
            } catch (e: OutOfMemoryError) {
                // An out-of-memory failure in either decode doubles the photo's sample size, and
                // the next attempt also reads the mask against the smaller photo.
                sampleSize *= 2
                if (sampleSize > 16) {
                    errorFinishThreadSafe(RsError("error", Localizer.translate("Error"), e.message))
                    return
                }
            }
        }

        // Discards both bitmaps if the task was cancelled while loading, so no caller receives
        // them and their memory is released.
        if (isCancelled) {
            photoBitmap?.recycle()
            photoBitmap = null
            maskBitmap?.recycle()
            maskBitmap = null
        }
    }

    companion object {
        /**
         * Base entry names inside the landscape source; decodePhoto and readMask prefix them with
         * the view id when one is set.
         */
        private const val PHOTO_FILE_NAME = "photo.jpg"
        private const val MASK_FILE_NAME = "mask.png"
        private const val TAG = "LoadFileLandscapeTask"
    }
}
