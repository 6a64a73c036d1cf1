package storage

import android.content.Context
import android.graphics.Bitmap
import app.core.AppHolder
import app.io.StreamSource
import hg.LandscapeStorage
import hg.PhotoData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.Streams
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saves an authored photo landscape as a landscape file: a zip of its manifest (landscape.ywlj),
 * its photo (photo.jpg) and its mask (mask.png), the entries LandscapeManifestDiskLoadTask and the
 * photo loaders read back.
 */
abstract class LandscapeSaver(
    @JvmField protected val photoData: PhotoData,
    @JvmField protected val tag: String,
    @JvmField protected val landscapeId: String?
) {
    protected val context: Context = AppHolder.context
    protected val storage = LandscapeStorage(context)
    protected val landscapeInfo: LandscapeInfo = checkNotNull(photoData.landscapeInfo)

    protected var saved = false
    private var overwrite = false

    val success: Boolean
        get() = saved

    fun setOverwrite(value: Boolean) {
        overwrite = value
    }

    /**
     * Returns the saved file's path, or null when there is none (a document) or saving failed.
     */
    abstract fun save(): String?

    protected fun writeStream(os: OutputStream, photoStream: StreamSource) {
        val zip = ZipOutputStream(os)
        val manifest = LinkedHashMap<String, JsonElement>()
        landscapeInfo.manifest.writeJson(manifest)
        zip.putNextEntry(ZipEntry("landscape.ywlj"))
        zip.write(JsonHelpers.toJsonString(JsonObject(manifest)).toByteArray())
        zip.closeEntry()
        zip.putNextEntry(ZipEntry("photo.jpg"))
        photoStream.openStream().use { Streams.copyStream(it, zip) }
        zip.closeEntry()
        photoData.mask?.let {
            zip.putNextEntry(ZipEntry("mask.png"))
            it.compress(Bitmap.CompressFormat.PNG, 100, zip)
            zip.closeEntry()
        }
        zip.finish()
    }

    /**
     * The landscape's info changed with the save (its file, maybe its name): listeners hear it.
     */
    protected fun afterSave() {
        landscapeInfo.invalidateAll()
        landscapeInfo.apply()
    }
}
