/*
 * Builds a JPEG thumbnail file for a landscape from the photo.jpg entry inside its archive.
 * createThumbnail stores the target size and uri in fields and then calls loadFromArchive. For
 * content uris, loadFromArchive decodes the entry through a temporary copy with decodeThumbnail;
 * for file paths it uses decodeEntry. Either way the result is left in the shared bitmap field.
 * Each decoder reads the image bounds first, picks a power-of-two sample size from the screen
 * size, center-crops to the thumbnail size and applies the EXIF rotation. createThumbnail then
 * adds the landscape view rotation, writes the file and releases the bitmap.
 */
package app.landscape.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import app.bitmap2.BitmapRotation
import app.compat.IoUtils
import app.core.CrashReporter
import app.io.FileImageSource
import app.io.StreamSource
import app.io.ZipContentImageSource
import app.prompt.Log2
import app.prompt.SystemContext
import hg.LandscapeStorage
import app.check.Assertions
import utils.ExifReader
import utils.ScreenUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow
import rs.lib.mp.file.Streams
import stream.StreamOpener
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeThumbnailHelper {
    private val context: Context = SystemContext.getInstance().context
    private val cache = LandscapeStorage(context)
    /**
     * Decoded image shared between loadFromArchive, which fills it, and createThumbnail, which
     * rotates, saves and releases it; it stays null when no photo.jpg entry could be decoded.
     */
    private var bitmap: Bitmap? = null
    /**
     * uri, thumbWidth and thumbHeight are set by createThumbnail before it calls loadFromArchive,
     * which reads them; the checkNotNull on uri relies on that call order.
     */
    private var uri: Uri? = null
    private var thumbWidth = 0
    private var thumbHeight = 0

    @Throws(IOException::class)
    private fun loadFromArchive(): Boolean {
        val uri = checkNotNull(uri)
        // A content uri can only be read as a stream, so its entries are walked with
        // ZipInputStream; any other uri is treated as a file path and opened with ZipFile, which
        // reads the entry directly.
        if (uri.scheme=="content") {
            var zipStream: ZipInputStream? = null
            try {
                val stream = StreamOpener.openInputStream(context, uri) ?: return false
                zipStream = ZipInputStream(stream)
                var ze: ZipEntry?
                while (zipStream.nextEntry.also { ze = it } != null) {
                    if (ze!!.name == "photo.jpg") {
                        // The entry is copied to a temporary file because decodeThumbnail opens
                        // its source separately for the bounds pass, the pixel decode and the EXIF
                        // read.
                        val provider = ZipContentImageSource(context, uri, "photo.jpg")
                        // The prefix comes from the uri hash, so the same archive always gets the
                        // same prefix; createTempFile still makes each file name unique.
                        val tempFileName = Integer.toHexString(uri.hashCode())
                        val file = copyToTempFile(provider, tempFileName)
                        val imageSource = FileImageSource(file)
                        bitmap = decodeThumbnail(imageSource, thumbWidth, thumbHeight)
                        // The copy is removed right after decoding; deleteOnExit in copyToTempFile
                        // covers the case where decoding throws before this line.
                        file.delete()
                    }
                    if (bitmap != null) return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
                releaseBitmap()
                return false
            } finally {
                IoUtils.closeSilently(zipStream)
            }
        } else {
            var zipFile: ZipFile? = null
            try {
                var path = uri.toString()
                path = path.replace("file://", "")
                zipFile = ZipFile(path);
                val e: Enumeration<out ZipEntry> = zipFile.entries()
                while (e.hasMoreElements()) {
                    val ze = e.nextElement()
                    if (ze.name == "photo.jpg") {
                        bitmap = decodeEntry(zipFile, ze, thumbWidth, thumbHeight)
                    }
                    // Stops at the first entry that decoded, so a later duplicate photo.jpg entry
                    // is never read.
                    if (bitmap != null) {
                        break
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                releaseBitmap()
                return false
            } finally {
                IoUtils.closeSilently(zipFile)
            }
        }
        return true
    }

    /**
     * Recycles the native pixels and clears the field so the next createThumbnail call starts from
     * null.
     */
    private fun releaseBitmap() {
        if (bitmap != null) {
            bitmap?.recycle()
            bitmap = null
        }
    }

    @Throws(IOException::class)
    private fun copyToTempFile(provider: ZipContentImageSource, name: String): File {
        val file = File.createTempFile(name, "_photo.tmp", context.cacheDir)
        if (file.exists() && !file.delete()) throw IOException("Failed to delete temp file " + file.absolutePath)
        val out = FileOutputStream(file)
        val inputStream = checkNotNull(provider.openStream())
        Streams.copyStream(inputStream, out)
        out.close()
        inputStream.close()
        file.deleteOnExit()
        return file
    }

    /**
     * @param outWidth width of resulting image
     * @param outHeight height of resulting image
     * @param thumbnailPath path of the thumbnail file
     * @return the thumbnail file, or null when no photo could be decoded
     */
    fun createThumbnail(uri: Uri, landscapeInfo: LandscapeInfo, outWidth: Int, outHeight: Int, thumbnailPath: String): File? {
        thumbWidth = outWidth
        thumbHeight = outHeight
        this.uri = uri
        val file = File(thumbnailPath)
        checkNotNull(file.parentFile).mkdirs()
        if (file.exists()) return file
        loadFromArchive()
        if (bitmap == null) {
            return null
        }
        var bitmap2 = checkNotNull(bitmap)
        val view = landscapeInfo.manifest.defaultView
        // This rotation comes from the landscape manifest and is applied on top of the EXIF
        // rotation done while decoding; the unrotated source is recycled once the rotated copy
        // exists.
        if (view.rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(view.rotation.toFloat())
            val landscapeBitmap = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.width, bitmap2.height, matrix, false)
            bitmap2.recycle()
            bitmap2 = landscapeBitmap
        }
        try {
            val out = FileOutputStream(file)
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            Log2.w("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
        }
        releaseBitmap()
        return file
    }

    @Throws(IOException::class)
    fun decodeThumbnail(streamProvider: StreamSource, thumbWidth: Int, thumbHeight: Int): Bitmap? {
        var stream = checkNotNull(streamProvider.openStream())
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (!stream.markSupported()) {
            stream = BufferedInputStream(stream)
        }
        stream.mark(1024 * 1024)
        var thumb: Bitmap? = BitmapFactory.decodeStream(stream, null, options)
        IoUtils.closeSilently(stream)
        val screen = ScreenUtils.screenSize(SystemContext.getInstance().context)
        val screenWidth = screen[0]
        val screenHeight = screen[1]
        val width = options.outWidth
        val height = options.outHeight
        val max = Math.max(width, height)
        val min = Math.min(screenWidth, screenHeight)
        val ratio = max.toFloat() / min
        val scaleFactor = Math.round(kotlin.math.floor(ratio.toDouble())).toInt()
        val options2 = BitmapFactory.Options()
        options2.inSampleSize = calculateSampleSize(scaleFactor)
        val imageStream = streamProvider.openStream()
        try {
            thumb = BitmapFactory.decodeStream(imageStream, null, options2)
            IoUtils.closeSilently(imageStream)
        } catch (oom: OutOfMemoryError) {
            thumb?.recycle()
            throw IOException("Unable decode image")
        }
        if (thumb == null) {
            return null
        }
        val exifStream = streamProvider.openStream()
        var orientation = 0
        try {
            orientation = ExifReader.readOrientation(exifStream)
        } catch (e: RuntimeException) {
            CrashReporter.reportError(e)
            throw IOException("Error getting exif attributes", e)
        }
        var tmpThumbWidth = thumbWidth
        var tmpThumbHeight = thumbHeight
        // For 90 and 270 degrees the pixels are still unrotated here, so the crop size is swapped;
        // after rotate the thumbnail has the requested width and height.
        if ((orientation / 90) % 2 != 0) {
            // swap width and height
            tmpThumbWidth = thumbHeight
            tmpThumbHeight = thumbWidth
        }
        // extractThumbnail scales and center-crops the sampled bitmap to the target size; the
        // sampled bitmap is no longer needed and is recycled.
        val thumbnail = ThumbnailUtils.extractThumbnail(thumb, tmpThumbWidth, tmpThumbHeight)
        thumb.recycle();
        Assertions.check(!thumbnail.isRecycled, "thumb is recycled!")
        if (thumbnail.isRecycled) {
            Log2.severe("thumb is recycled!")
            return null
        } else {
            IoUtils.closeSilently(exifStream)
            return BitmapRotation.rotate(thumbnail, orientation)
        }
    }

    companion object {
        @Throws(IOException::class)
        fun decodeEntry(zipFile: ZipFile, zipEntry: ZipEntry, thumbWidth: Int, thumbHeight: Int): Bitmap? {
            var stream: InputStream = zipFile.getInputStream(zipEntry)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            stream.mark(1024 * 1024)
            var thumb: Bitmap? = BitmapFactory.decodeStream(stream, null, options)
            val screen = ScreenUtils.screenSize(SystemContext.getInstance().context)
            val screenWidth = screen[0]
            val screenHeight = screen[1]
            val width = options.outWidth
            val height = options.outHeight
            val max = Math.max(width, height)
            val min = Math.min(screenWidth, screenHeight)
            val ratio = max.toFloat() / min
            val scaleFactor = Math.round(kotlin.math.floor(ratio.toDouble())).toInt()

            val options2 = BitmapFactory.Options()
            options2.inSampleSize = calculateSampleSize(scaleFactor)
            stream = resetOrReopen(stream, zipFile, zipEntry)
            try {
                thumb = BitmapFactory.decodeStream(stream, null, options2)
            } catch (oom: OutOfMemoryError) {
                throw IOException("Unable decode image")
            }
            if (thumb == null) {
                return null
            }
            // The EXIF read rewinds the stream used for the pixel decode; if that stream can't be
            // reset, a new one is opened from the zip.
            var exifStream = resetOrReopen(stream, zipFile, zipEntry)
            val orientation = ExifReader.readOrientation(exifStream)
            var tmpThumbWidth = thumbWidth
            var tmpThumbHeight = thumbHeight
            if ((orientation / 90) % 2 != 0) {
                // swap width and height
                tmpThumbWidth = thumbHeight.also { tmpThumbHeight = thumbWidth }
            }
            val thumbnail = ThumbnailUtils.extractThumbnail(thumb, tmpThumbWidth, tmpThumbHeight)
            thumb.recycle();
            Assertions.check(!thumbnail.isRecycled, "thumb is recycled!")
            if (thumbnail.isRecycled) {
                Log2.severe("thumb is recycled!")
                return null
            } else {
                exifStream = resetOrReopen(exifStream, zipFile, zipEntry)
                IoUtils.closeSilently(exifStream)
                return BitmapRotation.rotate(thumbnail, orientation)
            }
        }

        @Throws(IOException::class)
        private fun resetOrReopen(stream: InputStream, zipFile: ZipFile, ze: ZipEntry): InputStream {
            var stream = stream
            try {
                stream.reset()
            } catch (e: IOException) {
                IoUtils.closeSilently(stream)
                stream = zipFile.getInputStream(ze)
            }
            return stream
        }

        /**
         * Rounds up to the next power of two for inSampleSize: values of 0 or less give 1, 1 gives
         * 1, 3 gives 4, and 5 gives 8, because log2 5 = 2.32 rounds up to 3.
         */
        fun calculateSampleSize(sampleSize: Int): Int {
            return if (sampleSize <= 0) 1 else 2.0.pow(ceil(ln(sampleSize.toDouble()) / ln(2.0)).toDouble()).toInt()
        }
    }
}
