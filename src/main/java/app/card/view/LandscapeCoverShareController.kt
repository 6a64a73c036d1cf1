/*
 * Builds a JPEG cover for a landscape, exposes it through FileProvider and hands an ACTION_SEND
 * chooser to onIntentReady. share() runs in a main-thread coroutine: the cover is built on the IO
 * dispatcher, a download link is resolved, and launchShare assembles the subject, text and HTML.
 * Progress, errors and the finished intent reach the caller only through three nullable callbacks,
 * which release() clears while cancelling the running job. Covers are cached in a share folder
 * under the external cache, and that folder is emptied once it holds three or more files.
 */
package app.card.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.core.CrashReporter
import app.core.Logger
import app.debug2.Localizer
import app.dialogs.loadBitmapOrNull
import app.coroutines.AppDispatchers
import app.organizer.LandscapeViewItem
import app.services.AppServices
import math.FloatMath
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.cover.CoverImageLoader
import rs.lib.mp.file.Streams
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class LandscapeCoverShareController(private val context: Context) {
    // A share that fails leaves the scope to the next one.
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.main + Dispatchers.Main)
    /**
     * Holds the running share so release() can cancel it; share() overwrites it without cancelling
     * an earlier one and clears it on completion.
     */
    private var job: Job? = null

    /**
     * Called with true before the cover is built and with false right after, so link resolution
     * runs outside the loading state.
     */
    var onLoadingChanged: ((isLoading: Boolean) -> Unit)? = null
    var onError: ((message: String?) -> Unit)? = null
    var onIntentReady: ((intent: Intent) -> Unit)? = null

    fun release() {
        onError = null
        onLoadingChanged = null
        onIntentReady = null
        job?.cancel()
        job = null
    }

    fun share(landscapeItem: LandscapeViewItem) {
        job = scope.launch {
            onLoadingChanged?.invoke(true)
            // A cover that can't be made ends the share as one without a cover.
            val coverFile = runCatching { createCoverFileAsync(landscapeItem) }.onFailure { Logger.logException(it) }.getOrNull()
            onLoadingChanged?.invoke(false)
            var uri: Uri? = null
            if (coverFile != null) {
                try {
                    uri = FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, coverFile)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Logger.log(TAG, "shareAsync: error getting uri from FileProvider")
                    Logger.logException(t)
                    // A missing file is reported as a crash; an existing file that FileProvider
                    // rejects is passed to onError as a message.
                    if (!coverFile.exists()) {
                        CrashReporter.setStringKey("cover_file", coverFile.absolutePath)
                        CrashReporter.recordException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        onError?.invoke("Failed to find configured root")
                    }
                    uri = null
                }
            }
            // The short download URL remains the link on Huawei store builds, or when resolving
            // the dynamic link yields null.
            var shareUrl = StoreUtil.getShortDownloadFreeUrl()
            if (YoModel.store != Store.HUAWEI) {
                val dynamicLink = getLandscapeRepository().resolve(landscapeItem.landscapeId).await()
                if (dynamicLink != null) {
                    shareUrl = "" + dynamicLink
                } else {
                    Logger.log(TAG, "problem preparing a dynamic link")
                }
            }

            when {
                // With no cover file only onError(null) is called; a file that produced no uri
                // sends nothing here.
                coverFile == null -> onError?.invoke(null)
                uri != null -> {
                    Logger.log(TAG, "shareAsync: sending url=$shareUrl, cover=$uri")
                    // The landscape must be registered in LandscapeInfoCollection at this point; a
                    // missing entry throws inside the coroutine.
                    val info = LandscapeInfoCollection.get(landscapeItem.landscapeId) ?: throw IllegalStateException("Required value was null.")
                    launchShare(info, uri, shareUrl)
                }
            }
            job = null
        }
    }

    /**
     * Remote landscapes get a cover derived from their downloaded photo. Native ones try the
     * high-resolution cover first and fall back to the bundled asset when that yields null. The
     * cache is cleared before either build.
     */
    private suspend fun createCoverFileAsync(landscapeItem: LandscapeViewItem) = when {
        !LandscapeInfo.isNative(landscapeItem.landscapeId) -> {
            withContext(Dispatchers.IO) {
                clearCacheFiles()
                buildRemoteCoverFile(landscapeItem)
            }
        }
        else -> {
            clearCacheFiles()
            // fall back to the bundled low resolution cover
            withContext(Dispatchers.IO) { buildHighResCoverFile(landscapeItem) } ?: withContext(Dispatchers.IO) { buildLowResCoverFile(landscapeItem) }
        }
    }

    private fun getLandscapeRepository() = AppServices.dynamicLinks

    /**
     * Cached files here are named from the landscape's short id, so each landscape maps to one
     * file per resolution.
     */
    private val shareDir get() = File(context.externalCacheDir, "share")

    /**
     * Deletes every file once the folder holds three or more. With two cached covers nothing is
     * removed; with three, all are removed and the current cover is rebuilt.
     */
    private fun clearCacheFiles() {
        val count = 3
        if (!shareDir.exists()) return
        val list = shareDir.listFiles()
        if (list == null || list.size < count) return
        list.forEach { it.delete() }
    }

    /**
     * Compresses the bitmap to JPEG at quality 60 in memory, then writes the bytes into the file's
     * folder under its name. The bitmap is recycled even when compression fails, so callers must
     * not use it afterwards. Returns false for a failed compression or write.
     */
    private fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        shareDir.mkdirs()
        val out = ByteArrayOutputStream()
        val result = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out)
        bitmap.recycle()
        out.flush()
        if (!result) return false
        val data = ByteArrayInputStream(out.toByteArray())
        val k = Streams.saveStream(data, checkNotNull(file.parentFile), file.name)
        data.close()
        out.close()
        return k
    }

    private fun downloadBitmapTo(path: String, file: File): Boolean {
        // Picasso's OFFLINE policy keeps this load off the network. A failed load returns false,
        // as does a failed save.
        val bitmap = Picasso.get().load(path).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).loadBitmapOrNull() ?: return false
        val k = saveBitmap(bitmap, file)
        if (!k) {
            Logger.log(TAG, "problem saving file ${file.name}")
            return false
        }
        return k
    }

    /**
     * An existing cover file is reused without loading it again. Otherwise it is fetched from
     * CoverImageLoader's uri, and null signals a failure so the caller can fall back.
     */
    private fun buildHighResCoverFile(landscapeItem: LandscapeViewItem): File? {
        val shortName = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
        val file = File(shareDir, "${shortName}_cover.jpg")
        if (!file.exists()) {
            val coverPath = CoverImageLoader.buildCoverUri(landscapeItem)
            Logger.log(TAG, "prepareHighResCoverFile: uri=$coverPath")
            if (!downloadBitmapTo(coverPath, file)) return null
        }
        return file
    }

    /**
     * Copies the bundled asset for the short id into the share folder unless a copy already
     * exists. The asset is opened first, so a missing asset throws, and share() logs that and
     * treats it as no cover.
     */
    private fun buildLowResCoverFile(landscapeItem: LandscapeViewItem): File? {
        val shortName = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
        val data: InputStream = context.assets.open("landscape/cover/$shortName.jpg")
        val file = File(shareDir, "${shortName}_cover_lr.jpg")
        if (!file.exists()) {
            shareDir.mkdirs()
            if (!Streams.saveStream(data, shareDir, file.name)) {
                Logger.log(TAG, "problem saving file ${file.name}")
                return null
            }
        }
        return file
    }

    /**
     * Reads only the bounds of the landscape's photo.jpg first. Photos 760 px high or less are
     * shared as they are. Taller ones are scaled to 760 px high with the aspect ratio kept:
     * 2000×1520 gives f = 0.5, so 1000×760, saved as a new JPEG.
     */
    private fun buildRemoteCoverFile(landscapeItem: LandscapeViewItem): File? {
        val scaledWidth = 760
        val shortName = LandscapeServer.parseShortId(landscapeItem.landscapeId)
        val file = File(shareDir, "${shortName}_cover.jpg")
        if (!file.exists()) {
            val landscapeDir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val sourceFile = File(File(landscapeDir.absolutePath), "photo.jpg")
            if (!sourceFile.exists()) return null
            val options = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            BitmapFactory.decodeFile(sourceFile.absolutePath, options)
            val w = options.outWidth
            val h = options.outHeight
            // BitmapFactory reports negative sizes when the bounds could not be decoded.
            if (w < 0 || h < 0) return null
            if (h <= scaledWidth) return sourceFile
            val f = 760f / h
            val newWidth = FloatMath.roundToInt(w * f)
            val bitmap = Picasso.get().load("file://" + sourceFile.absolutePath).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).resize(newWidth, 760).loadBitmapOrNull()
                    ?: return null
            val k = saveBitmap(bitmap, file)
            if (!k) return null
        }
        return file
    }

    /**
     * The subject joins three translated parts with " | " and ends with the landscape's title.
     * Both the plain text and the HTML carry the link url. A null manifest name throws.
     */
    private fun launchShare(info: LandscapeInfo, uri: Uri?, url: String) {
        val subject = StringBuilder(Localizer.translate("YoWindow Weather"))
        subject.append(" | ")
        subject.append(Localizer.translate("Landscape"))
        val title = info.manifest.name
        checkNotNull(title)
        subject.append(" | ")
        subject.append(Localizer.translate(title))
        var text = Localizer.translate("Landscape") + " \"" + Localizer.translate(title) + "\" " + url
        text += "\n#" + Localizer.translate("YoWindow Weather") + "\n"
        // trimIndent drops the blank first and last lines. Because the hashtag line has no indent,
        // the remaining lines keep their leading spaces.
        var htmlText = ("\n            <a href=\"$url\">" + Localizer.translate("Landscape") + " \"" + Localizer.translate(title) + "\"</a>\n#" +
                Localizer.translate("YoWindow Weather") + "\n            <br/>\n            ").trimIndent()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString())
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        if (uri != null) {
            // With a stream attached the type is image/jpeg; without one the share is
            // sent as text/html.
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.type = "text/html"
        }
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val chooser = Intent.createChooser(intent, Localizer.translate("Share"))
        onIntentReady?.invoke(chooser)
    }
}

private const val TAG = "LandscapeCoverShareController"
