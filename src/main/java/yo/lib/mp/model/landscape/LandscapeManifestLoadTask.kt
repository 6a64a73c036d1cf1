package yo.lib.mp.model.landscape

import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Loads landscape "package" from server and puts it into the "LandscapeInfo".
 */
class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {

    init {
        userCanRetryAfterError = true
    }

    internal fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    /**
     * Builds the same cache path that load() gives CachedFileLoadTask, so the disk load reads from
     * where the download wrote.
     */
    private fun composeLandscapeDirUrl(): String {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val directoryPath = LandscapeServer.resolveCachePath(shortId)
        return "file://${LocalDirectory(directoryPath).absolutePath}"
    }

    private fun load(manual: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val manifestUrl = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val directoryPath = LandscapeServer.resolveCachePath(shortId)
        val task = CachedFileLoadTask(manifestUrl, LocalDirectory(directoryPath))
        task.manual = manual
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed download queues no disk load.
                if (task.isSuccess) afterDownload()
            }
        }
        add(task, false, "successive")
    }

    private fun onManifestLoaded(manifest: LandscapeManifest, url: String) {
        var info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }

        info.manifest = manifest
        check(info.defaultView.hasManifest) { "info.defaultView Manifest missing" }

        if (url.startsWith("file://")) {
            info.localPath = url.replace("file://", "")
        }
        if (url.startsWith("assets://")) {
            info.localPath = url.replace("assets://", "")
        }
    }

    private fun addDiskLoadTask(url: String) {
        val task = LandscapeManifestDiskLoadTask(url)
        task.onFinishSignal.add(object : EventListener<Event2> {
            override fun onEvent(value: Event2) {
                Logger.info("LandscapeManifestDiskLoadTask finished, isSuccess=${task.isSuccess}")
                if (!task.isSuccess) return
                // On success, doRun has already set a non-null result, so checkNotNull holds.
                val result = checkNotNull(task.result)
                onManifestLoaded(result, task.url)
            }
        })
        add(task, false, "successive")
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        // For non-local ids, the cache directory is deleted if it exists, before load runs again.
        if (!LandscapeInfo.isLocal(landscapeId)) {
            val localPath = composeLandscapeDirUrl().substring("file://".length)
            val dir = LocalDirectory(localPath)
            if (dir.exists()) dir.delete()
        }
        load(manual)
    }
}
