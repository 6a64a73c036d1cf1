/*
 * Reads an image from a stream source, shrinks it so that its longer side fits within maxSize,
 * turns it upright by its EXIF orientation and re-encodes it as JPEG at quality 70. To shrink it,
 * the image is first decoded with an inSampleSize from LandscapeStorage.sampleSize and then
 * resized exactly if the decoded bitmap is still too large. A failure to open, decode or compress
 * leaves bytes null, while a null stream throws.
 */
package obrorio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.core.Logger
import app.core.TimeUtils
import app.io.StreamSource
import app.prompt.Log2
import app.prompt.SystemContext
import utils.ExifReader
import hg.LandscapeStorage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.lib.mp.task.CoroutineTask

class PreparePhotoForInferenceTask(
    private val imageStreamProvider: StreamSource,
    private val maxSize: Int
) : CoroutineTask(TimeUtils.getGlobalScope()) {
    /**
     * The JPEG output; null until doRun succeeds.
     */
    var bytes: ByteArray? = null
        private set
    private val context = SystemContext.getInstance().context

    override fun doRun() {
        // Read all bytes from the stream
        val stream: InputStream?
        try {
            stream = imageStreamProvider.openStream()
        } catch (e: Exception) {
            Logger.logException(e)
            return
        }
        // A null stream throws, whereas an exception from openStream is only logged before the
        // method returns.
        if (stream == null) throw IllegalStateException("Required value was null.")

        val bytes = stream.readBytes()
        stream.close()

        // Get source image dimensions
        val options = BitmapFactory.Options()
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        Log2.debug("PreparePhotoForInferenceTask", "run: source=" + options.outWidth + "x" + options.outHeight + ", maxSize=" + maxSize)

        // Calculate sample size for decoding
        val sampleSize =
            if (options.outWidth > maxSize || options.outHeight > maxSize)
                // The ratio of the longer side to maxSize: 4000x3000 with maxSize 1024 gives
                // 3.906.
                options.outWidth.coerceAtLeast(options.outHeight).toFloat() / maxSize
            else 1f

        // Decode bitmap with appropriate sample size
        var bitmap: Bitmap?
        if (sampleSize > 1f) {
            options.inJustDecodeBounds = false
            // floor and then roundToInt give the integer part, 3 in that example, which
            // LandscapeStorage.sampleSize turns into the decoder's inSampleSize.
            options.inSampleSize = LandscapeStorage.sampleSize(floor(sampleSize).roundToInt(), false)
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (bitmap == null) return

            // If still too large, scale it down
            if (bitmap!!.width > maxSize || bitmap!!.height > maxSize) {
                val scale = maxSize.toFloat() / bitmap!!.width.coerceAtLeast(bitmap!!.height)
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap!!,
                    (bitmap.width * scale).roundToInt(),
                    (bitmap.height * scale).roundToInt(),
                    false
                )
                if (scaledBitmap == null) {
                    bitmap.recycle()
                    return
                }
                bitmap.recycle()
                bitmap = scaledBitmap
            }
        } else {
            // Small images decode at full size with fresh options, because the first options still
            // have the bounds-only flag set.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
        }
        if (bitmap == null) return

        // Read and apply EXIF rotation
        val exifStream = ByteArrayInputStream(bytes)
        val rotation = ExifReader.readOrientation(exifStream)
        exifStream.close()
        Log2.debug("PreparePhotoForInferenceTask", "run: rotation=$rotation")
        if (rotation != 0) {
            val matrix = Matrix()
            // The orientation value is used directly as degrees, so 90 gives a quarter turn.
            matrix.setRotate(rotation.toFloat())
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            // The source is recycled only after the rotated copy exists.
            bitmap.recycle()
            bitmap = rotated
        }

        // Compress to JPEG
        val outputStream = ByteArrayOutputStream()
        // If compress fails, bytes stay null; the bitmap is recycled either way.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)) {
            Log2.debug("PreparePhotoForInferenceTask", "run: result ${bitmap.width}x${bitmap.height}")
            this.bytes = outputStream.toByteArray()
        }
        bitmap.recycle()
    }
}
