/*
 * Loads a landscape cover bitmap and hands it out through the coverBitmap queue, with the loading
 * flag set while work is pending. loadPhoto picks one of three paths from the landscape id. Remote
 * ids download "photo.jpg" and decode the local copy with Picasso. Native ids resolve a cover URI
 * and let Picasso scale it to the screen. Any other id reads "photo.jpg" from a zip archive,
 * downsamples it to the screen, and applies the EXIF orientation and the manifest view rotation.
 * Decoding runs on Dispatchers.IO inside scope, and once dispose cancels that scope no further
 * launches run.
 */
package landscape.cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.compat.IoUtils
import app.core.Logger
import app.coroutines.AppDispatchers
import app.dialogs.loadBitmapOrNull
import app.bitmap2.BitmapRotation
import app.holder.DeferredQueue
import app.holder.ValueBox
import hg.LandscapeStorage
import app.io.StreamSource
import app.io.ZipContentImageSource
import app.organizer.LandscapeViewItem
import app.prompt.SystemContext
import utils.ExifReader
import utils.ScreenUtils
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.asListener
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.Streams
import stream.StreamOpener
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Used for cover image loading
 */

class CoverImageLoader {
    private val context: Context = SystemContext.getInstance().context
    /**
     * At most one download at a time: downloadRemotePhoto checks that this is null, so a second
     * remote load started before the first finishes throws IllegalStateException.
     */
    private var downloadTask : CachedFileLoadTask? = null
    private val scope = CoroutineScope(AppDispatchers.main + Dispatchers.Main)
    /**
     * Set true at the start of loadPhoto and reset to false by each path when its work ends,
     * before the result is enqueued.
     */
    val loading = ValueBox(false)
    /**
     * Each load that completes enqueues one entry, with null standing for a missing or undecodable
     * cover.
     */
    val coverBitmap = DeferredQueue<Bitmap?>()

    /**
     * Finish listeners are removed before the task is cancelled, so any finish signal raised by
     * cancelling never reaches the listener that touches loading and coverBitmap.
     */
    fun dispose() {
        coverBitmap.clear()
        downloadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            downloadTask = null
        }
        scope.cancel()
        loading.clear()
    }


    fun loadPhoto(item: LandscapeViewItem) {
        Logger.log("LandscapeCoverImageLoader", "loadPhoto: ${item.landscapeId}")
        loading.value = true
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            downloadRemotePhoto(item)
        } else if (LandscapeInfo.isNative(item.landscapeId)) {
            val metrics = context.resources.displayMetrics
            scope.launch {
                val coverUri = buildCoverUri(item)
                val bitmap = withContext(Dispatchers.IO) {
                    var creator = Picasso.get().load(Uri.parse(coverUri))
                    // Portrait screens fix the height and landscape screens fix the width; the 0
                    // side keeps the aspect ratio, e.g. a 1080x2340 screen gives resize(0, 2340).
                    if (metrics.heightPixels > metrics.widthPixels) {
                        creator = creator.resize(0, metrics.heightPixels)
                    } else {
                        creator = creator.resize(metrics.widthPixels, 0)
                    }
                    creator.loadBitmapOrNull()
                }
                loading.value = false
                coverBitmap.enqueue(bitmap)
            }
    } else {
                // load image from file
                item.landscapeInfo ?: run {
                    // Without landscape info there is nothing to read, so null is published at
                    // once and return leaves loadPhoto without launching.
                    loading.value = false
                    coverBitmap.enqueue(null)
                    return
                }
                scope.launch {
                    val bitmap = withContext(Dispatchers.IO) {
                        try {
                            // Only IOException, including an OutOfMemoryError rethrown as one
                            // during decoding, becomes a null result; other exceptions propagate
                            // out of the coroutine.
                            loadRotatedBitmap(item)
                        } catch (e: IOException) {
                            null
                        }
                    }
                    loading.value = false
                    coverBitmap.enqueue(bitmap)


                }
            }

    }

    /**
     * Applies the manifest view rotation on top of the EXIF rotation done during decoding. A
     * rotation of 90 swaps the output's width and height, and the unrotated source is recycled
     * because only the copy is returned.
     */
    private fun loadRotatedBitmap(item: LandscapeViewItem): Bitmap? {
        var bitmap = decodeBitmapFromUri(item.landscapeId)
        // adjust orientation
        if (bitmap != null) {
            val manifest = item.landscapeInfo?.manifest
            val viewManifest = manifest?.defaultView
            val rotation = viewManifest?.rotation ?: 0
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.setRotate(rotation.toFloat())
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                bitmap.recycle()
                bitmap = rotated
            }
        }
        return bitmap
    }

    /**
     * Does not touch loading, which the download finish listener has already cleared.
     */
    private fun loadPhotoIntoCard(path: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val creator = Picasso.get().load(path)
                creator.loadBitmapOrNull()
            }
            coverBitmap.enqueue(bitmap)
        }
    }
    private fun downloadRemotePhoto(item: LandscapeViewItem) {
        check(downloadTask == null)
        val task = LandscapeServer.createFileDownloadTask(item.landscapeId, "photo.jpg")
        task.onFinishSignal.add(asListener {
            loading.value = false
            downloadTask = null
            if (task.isSuccess) {
                // A successful task without a local URL throws instead of enqueuing.
                val localUrl = task.localUrl ?: error("Required value was null.")
                loadPhotoIntoCard(localUrl)
            } else {
                coverBitmap.enqueue(null)
            }
        })
        task.start()
        downloadTask = task

    }

    /**
     * Decode bitmap from content or file Uri. Return Bitmap or null on issue
     */
    private fun decodeBitmapFromUri(uri: String): Bitmap? {
        val coverFileName = "photo.jpg"
        return if (uri.startsWith("content://")) {
            // An unopenable content Uri yields null; the bitmap itself is read through
            // ZipContentImageSource, which opens the Uri again.
            val inputStream = StreamOpener.openInputStreamOrNull(context, Uri.parse(uri)) ?: return null
            val zis = ZipInputStream(inputStream)
            val bitmap = decodeSampledBitmap(ZipContentImageSource(context, Uri.parse(uri), coverFileName))
            zis.close()
            bitmap
        } else {
            // A file Uri becomes a plain path by dropping its scheme, and a missing file yields
            // null instead of a ZipFile exception.
            val localPath = uri.replace("file://", "")
            if (!File(localPath).exists()) {
                return null
            }
            val archive = ZipFile(localPath)
            // Only the fixed "photo.jpg" entry is used; an archive without it yields null.
            val zipEntry = archive.getEntry(coverFileName)
            if (zipEntry == null) {
                archive.close()
                return null
            } else {
                val bitmap = decodeZipEntryBitmap(archive, zipEntry)
                archive.close()
                bitmap
            }
        }
    }

    /**
     * Create bitmap with inSampleSize factor to fit in the screen
     */
    @Throws(IOException::class)
    fun decodeSampledBitmap(streamProvider: StreamSource): Bitmap? {
        // The whole image is held as bytes so it can be decoded twice and scanned for EXIF; a null
        // stream throws IllegalStateException, which the IOException catch in loadPhoto does not
        // cover.
        val data = streamProvider.openStream()?.let { Streams.readAllBytes(it) } ?: error("Required value was null.")

        // get photo dimension
        val options = BitmapFactory.Options()
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)

        // screen size
        val screenSize = ScreenUtils.screenSize(SystemContext.getInstance().context)
        val screenW = screenSize[0]
        val screenH = screenSize[1]
        val bitmapW = options.outWidth
        val bitmapH = options.outHeight
        var bitmap: Bitmap? = null

        //will be used to decode input stream resource
        val decodeOptions = BitmapFactory.Options()
        // The longer photo side is compared with the shorter screen side, e.g. 4000x3000 on
        // 1080x1920 gives floor(4000/1080.0) = 3, and LandscapeStorage.sampleSize turns that into
        // the decode factor.
        decodeOptions.inSampleSize = LandscapeStorage.sampleSize(floor(max(bitmapW, bitmapH).toDouble() / min(screenW, screenH)).roundToInt(), false)
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
        } catch (e: OutOfMemoryError) {
            // Turning OutOfMemoryError into IOException lets loadPhoto publish null instead of
            // crashing.
            throw IOException("Unable decode image")
        }
        return if (bitmap != null) {
            // rotate if necessary
            val stream: InputStream = ByteArrayInputStream(data)
            val orientation = ExifReader.readOrientation(stream)
            BitmapRotation.rotate(bitmap, orientation)
        } else {
            null
        }
    }

    /**
     * Decode bitmap from zip file content
     */
    @Throws(IOException::class)
    fun decodeZipEntryBitmap(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var inputStream = zipFile.getInputStream(zipEntry)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // ZipFile entry streams may not support mark, so they are buffered to make reset possible
        // after the bounds pass.
        if (!inputStream.markSupported()) {
            inputStream = BufferedInputStream(inputStream)
        }
        // Marks the entry start with a 1 MB limit; if the bounds pass reads beyond it, reset fails
        // and the entry is reopened instead.
        inputStream.mark(1024 * 1024)
        BitmapFactory.decodeStream(inputStream, null, options)

        // screen size
        val screenSize = ScreenUtils.screenSize(SystemContext.getInstance().context)
        val screenW = screenSize[0]
        val screenH = screenSize[1]
        val bitmapW = options.outWidth
        val bitmapH = options.outHeight

        //will be used to decode input stream resource
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = LandscapeStorage.sampleSize(floor(max(bitmapW, bitmapH).toDouble() / min(screenW, screenH)).roundToInt(), false)

        // read first stream again in case if it reset was not successful
        inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)
        var bitmap: Bitmap?
        try {
            // The full decode usually reads past the mark limit, so the EXIF step below often gets
            // a freshly opened stream.
            bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        return if (bitmap != null) {
            // rotate if necessary
            inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)
            val orientation = ExifReader.readOrientation(inputStream)
            // Closes whichever stream the EXIF read used before the rotated bitmap is returned.
            IoUtils.close(inputStream)
            BitmapRotation.rotate(bitmap, orientation)
        } else {
            null
        }
    }

    @Throws(IOException::class)
    private fun resetOrReopenStream(inputStream: InputStream, zipFile: ZipFile, zipEntry: ZipEntry): InputStream {
        // reset rewinds to the mark taken at the entry start; if that fails, the old stream is
        // closed and a new one opened at the start of the entry.
        var result = inputStream
        try {
            result.reset()
        } catch (e: IOException) {
            IoUtils.close(result)
            result = zipFile.getInputStream(zipEntry)
        }
        return result
    }

    companion object CoverUriHelper {

        fun buildCoverUri(item: LandscapeViewItem): String {
            // Native landscapes are addressed on the server by short id, so the full id is mapped
            // before the cover URI is built.
            val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
            return LandscapeServer.createNativeLandscapeCoverDownloadUri(shortId)

        }
    }
}
