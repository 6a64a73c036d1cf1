package loading

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.bitmap2.BitmapRotation
import app.core.TimeUtils
import app.io.ContentUriImageSource
import app.io.StreamSource
import app.io.ZipContentImageSource
import app.prompt.Log2
import app.prompt.SystemContext
import hg.LandscapeStorage
import hg.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import utils.ExifReader
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile

/**
 * Decodes the photo of [photoData] into its bitmap, the longer side at most [maxSize] pixels and
 * turned upright by the photo's EXIF rotation; a saved landscape's mask comes with it. The photo
 * is the picture the user picked (read only with [allowImport]), else the photo of the landscape
 * file the data stands for, or of its source landscape's file.
 */
class PhotoLoadTask(
    private val photoData: PhotoData,
    private val maxSize: Int,
    private val allowImport: Boolean
) : CoroutineTask(TimeUtils.getGlobalScope()) {
    private var loaded: PhotoData? = null

    /**
     * The photo data with its photo decoded; null until the task has succeeded.
     */
    fun getResult(): PhotoData? = loaded

    override fun doRun() {
        val photoBytes = readEntry(PHOTO_ENTRY)
        if (photoBytes == null) {
            errorFinish(RsError("photoLoadError", "No photo to load"))
            return
        }
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, bounds)
        val longerSide = maxOf(bounds.outWidth, bounds.outHeight)
        // rounded up, so the decoded photo is no larger than maxSize
        val sampleSize = LandscapeStorage.sampleSize((longerSide + maxSize - 1) / maxSize, true)
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val decoded = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, options)
        if (decoded == null) {
            errorFinish(RsError("photoLoadError", "Can't decode photo"))
            return
        }
        val orientation = ExifReader.readOrientation(ByteArrayInputStream(photoBytes))
        val photo = BitmapRotation.rotate(decoded, orientation)
        Log2.log("PhotoLoadTask", "doRun: photo %dx%d, sampleSize=%d, orientation=%d",
            photo.width, photo.height, sampleSize, orientation)
        photoData.sampleSize = sampleSize
        photoData.orientation = orientation
        photoData.photo = photo
        if (photoData.mask == null) {
            readEntry(MASK_ENTRY)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { mask ->
                // the mask is kept at the photo's size
                photoData.mask = Bitmap.createScaledBitmap(mask, photo.width, photo.height, true)
                    .also { if (it !== mask) mask.recycle() }
            }
        }
        loaded = photoData
    }

    /** Where the photo is read from, found on the task's thread (the landscape info's). */
    private var pictureUri: Uri? = null
    private var photoLandscape: LandscapeInfo? = null
    private var photoPath: String? = null
    private var maskLandscape: LandscapeInfo? = null
    private var maskPath: String? = null

    override fun doStart() {
        // a new landscape's photo is its picture, or its source landscape's photo
        var data = photoData
        while (data.getSourcePhotoUri() == null && data.sourcePhoto != null) {
            data = checkNotNull(data.sourcePhoto)
        }
        pictureUri = data.getSourcePhotoUri()
        photoLandscape = data.landscapeInfo
        photoPath = data.landscapeInfo?.localPath
        if (!photoData.hasSource()) {
            maskLandscape = photoData.landscapeInfo
            maskPath = photoData.landscapeInfo?.localPath
        }
        super.doStart()
    }

    private fun readEntry(name: String): ByteArray? {
        val context = SystemContext.getInstance().context
        if (name == PHOTO_ENTRY) {
            pictureUri?.let { return if (allowImport) read(ContentUriImageSource(context, it)) else null }
        }
        val info = (if (name == PHOTO_ENTRY) photoLandscape else maskLandscape) ?: return null
        val localPath = if (name == PHOTO_ENTRY) photoPath else maskPath
        if (localPath != null) {
            return ZipFile(File(localPath)).use { zip ->
                val entry = zip.getEntry(name) ?: return null
                zip.getInputStream(entry).use { it.readBytes() }
            }
        }
        return read(ZipContentImageSource(context, Uri.parse(info.id), name))
    }

    private fun read(source: StreamSource): ByteArray? = source.openStream()?.use { it.readBytes() }

    companion object {
        private const val PHOTO_ENTRY = "photo.jpg"
        private const val MASK_ENTRY = "mask.png"
    }
}
