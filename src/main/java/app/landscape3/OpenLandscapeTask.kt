/*
 * Opens a landscape archive at a URI and fills loadState with its LandscapeInfo and flags. doInit
 * reuses the info registered for the URI's string or creates and registers one. If that info has
 * no manifest, a ManifestTask child reads it from the archive, and its finish handler stores it
 * before updateLoadState sets the flags; otherwise the flags are set at once.
 */
package app.landscape3

import android.content.Context
import android.net.Uri
import app.core.AppHolder
import app.core.ThreadUtils
import app.landscape.share.LandscapeState
import app.prompt.Log2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import stream.StreamOpener
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.util.zip.ZipInputStream

class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    var loadState: LandscapeState = LandscapeState()
        private set

    private var landscapeInfo: LandscapeInfo? = null

    private fun getContext(): Context {
        return AppHolder.context
    }

    // Scans the archive entries and parses the first matching one as the manifest.
    private fun readManifest(): LandscapeManifest? {
        // Runs from ManifestTask.doRun, so that task must not run on a worker thread.
        ThreadUtils.assertNotWorkerThread()
        val context = getContext()
        val result: LandscapeManifest? = null

        val stream = StreamOpener.openInputStream(context, uri)
        if (stream == null) {
            // A failed open replaces loadState with a new object, so the state that doInit gave
            // the info to is no longer the one exposed.
            loadState = LandscapeState()
            loadState.isDefault = false
            loadState.index = -1
            return null
        }

        val zipStream = ZipInputStream(stream)
        try {
            while (true) {
                val zipEntry = zipStream.nextEntry
                if (zipEntry == null) break
                val name = zipEntry.name
                // ZipInputStream is now positioned at this entry, so loadJson reads only that
                // entry's bytes.
                if (name.endsWith("ywlj")) {
                    return LandscapeManifestIo.loadJson(zipStream)
                }
                zipStream.closeEntry()
            }
        } catch (e: Exception) {
            Log2.error(e)
            loadState = LandscapeState()
            loadState.isDefault = false
            return null
        }
        return result
    }

    private fun updateLoadState() {
        val loadState = loadState
        loadState.isDefault = true
        val info = landscapeInfo
        if (info != null && info.hasManifest) {
            loadState.isDownloaded = false
            loadState.isEnabled = uri.scheme == "content"
        } else {
            loadState.isDefault = false
        }
    }

    inner class ManifestTask : ResultTask<LandscapeManifest>() {
        private var manifest: LandscapeManifest? = null

        override fun doRun() {
            manifest = readManifest()
        }

        override fun getResult(): LandscapeManifest? {
            return manifest
        }
    }

    override fun doInit() {
        Log2.d("OpenLandscapeTask", "opening " + uri + " ...")
        val url = uri.toString()
        var info = LandscapeInfoCollection.get(url)
        if (info == null) info = LandscapeInfo(url)
        landscapeInfo = info
        val infoCollection = LandscapeInfoCollection.get(url)
        // Registers a newly created info only when the collection has none, so later opens of the
        // same URI reuse it.
        if (infoCollection == null) LandscapeInfoCollection.put(info)
        val state = loadState
        state.info = info
        if (!info.hasManifest) {
            ManifestTask().also { task ->
                task.onFinishSignal.add { e ->
                    val manifest = task.result
                    // A null result leaves the info without a manifest, so updateLoadState sets
                    // isDefault to false.
                    if (manifest != null) info.manifest = manifest
                    updateLoadState()
                }
                add(task)
            }
        } else {
            updateLoadState()
        }
    }

}
