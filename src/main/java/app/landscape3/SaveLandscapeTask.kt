package app.landscape3

import android.content.Context
import app.core.TimeUtils
import app.prompt.SystemContext
import app.services.AppServices
import app.prompt.Log2
import hg.LandscapeStorage
import hg.PhotoData
import lg.HorizonLevelLoadTask
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import storage.DocumentStorageSaver
import storage.FileStorageSaver
import storage.LandscapeSaver

class SaveLandscapeTask(private val photoData: PhotoData, path: String?) :
    CoroutineTask(TimeUtils.getGlobalScope()) {
    private var overwrite: Boolean = false

    /**
     * File storage is the fallback; once services are ready it is replaced by document storage and
     * the data marked active.
     */
    private var saver: LandscapeSaver = FileStorageSaver(photoData, path)

    private val storage: LandscapeStorage

    private var savedPath: String? = null

    init {
        if (AppServices.ready) {
            photoData.active = true
            saver = DocumentStorageSaver(photoData, path)
        }

        // Applied at construction; a later setOverwrite call passes the new value on to the saver.
        saver.setOverwrite(overwrite)
        val context: Context = SystemContext.getInstance().context
        storage = LandscapeStorage(context)
    }

    fun setOverwrite(overwrite: Boolean) {
        this.overwrite = overwrite
        saver.setOverwrite(overwrite)
    }

    override fun doRun() {
        Log2.log("SaveLandscapeTask", "doInBackground:")
        val t = System.currentTimeMillis()
        // The landscape info belongs to its thread (a ThreadObject): the saver, which reads and
        // changes it, runs there while this task waits.
        checkNotNull(photoData.landscapeInfo).threadController.runAndWait { savedPath = saver.save() }
        if (!saver.success) {
            // The timing log below still runs after an error finish.
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        val t2 = System.currentTimeMillis()
        Log2.log("SaveLandscapeTask", "doInBackground: finished in %d ms", t2 - t)
    }

    override fun doStart() {
        val info = checkNotNull(photoData.landscapeInfo)
        if (!info.manifest.defaultView.isHorizonLevelSet) {
            // A view without a set horizon level gets the photo's horizon (in full-photo pixels,
            // from its sky mask) before saving starts, 500 where no photo is loaded. The info's
            // manifest is sealed: it is copied, changed and set again.
            val manifest = info.manifest.copy()
            manifest.defaultView.horizonLevel = photoData.photo?.let { HorizonLevelLoadTask.levelOf(photoData) } ?: 500
            info.manifest = manifest
        }
        super.doStart()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Log2.log("SaveLandscapeTask", "onPostExecute: result=%s", savedPath)
        if (!isSuccess) {
            return
        }
        // The local path is recorded only for file-storage saves, since document saves mark the
        // data active.
        if (!photoData.active) {
            photoData.landscapeInfo?.localPath = savedPath
        }
    }

    companion object
}
