/*
 * Checks a remote landscape for a newer version. doInit rejects non-remote ids and queues a JSON
 * download of the landscape's landscape.ywlj file from LandscapeServer. When the download
 * succeeds, checkVersion compares its version with the locally known manifest and, if the remote
 * one is newer, flags the info for redownload and applies it.
 */
package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import app.core.CrashReporter

class RemoteLandscapeLoadTask(private val landscapeId: String) : TaskGroup() {

    private class RemoteLoadListener(val task: JsonDownloadTask, val owner: RemoteLandscapeLoadTask) : Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A failed download, or one without a JSON object, leaves the info unchanged.
            if (!task.isSuccess) return
            owner.checkVersion(task.jsonObject ?: return)
        }
    }

    private fun requestInfoFile() {
        val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(landscapeId),
            "landscape.ywlj")
        val task = JsonDownloadTask(url)
        task.onFinishCallback = RemoteLoadListener(task, this)
        add(task, false, "successive")
    }

    private fun checkVersion(json: JsonObject) {
        // A missing version counts as 1. A local version of 2 with a remote version of 3 marks the
        // info for redownload, while equal versions do nothing.
        val version = JsonHelpers.getIntOrDefault(json, "version", 1)
        // The id must already be in LandscapeInfoCollection; otherwise the cast throws.
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.manifest.version < version) {
            info.isRedownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        // A non-remote id records a crash key and throws before any download is queued.
        if (!LandscapeInfo.isRemote(landscapeId)) {
            CrashReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        requestInfoFile()
    }
}
