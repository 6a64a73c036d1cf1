/*
 * Prepares a photo landscape identified by a URI. When preloading, it adds a group behind a 2000
 * ms delay; the group's first task runs on the background thread and builds the main chain. That
 * chain may delete a cached copy flagged for redownload and then loads the manifest; for remote
 * landscapes the finish handler extends file expiry and throttles server version checks. Next,
 * syncListener syncs a fresh LandscapeInfo to the main info and chains postLoadListener, which
 * installs the info and local path and passes the group to loadTask for preloading. mainTask holds
 * that group so doDispose can cancel it.
 */
package photo

import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.ThreadedTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TaskBuilder
import app.core.TimeUtils
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeDeleteTask
import yo.lib.mp.gl.landscape.core.RemoteLandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(val uri: String?) : Landscape() {
    /**
     * Registered with controller in init; postLoadListener calls its preload with the main group.
     */
    val loadTask = PhotoViewsController()
    private var mainTask: TaskGroup? = null
    /**
     * Set only when the background task built by createMainTask succeeds; exposed through
     * isMainInfoSynced.
     */
    private var mainInfoSynced = false
    /**
     * Assigned in syncListener before postLoadListener reads it.
     */
    private lateinit var glInfo: LandscapeInfo

    init {
        controller.add(loadTask)
    }

    /**
     * Only a successful manifest load on a landscape that is not disposed and has a remote id
     * updates expiry, runs the version check and saves both the info and the collection. A missing
     * info is reported to CrashReporter instead.
     */
    private val manifestLoadListener: Task2.TaskFinishCallback = object : Task2.TaskFinishCallback {
        override fun onFinish(taskEvent: TaskEvent) {
            val task = taskEvent.task as LandscapeManifestLoadTask
            when {
                (!task.isSuccess) -> Unit
                (this@PhotoLandscape.isDisposed) -> Unit
                else -> {
                    val info = LandscapeInfoCollection.get(task.landscapeId)
                    if (info == null) {
                        CrashReporter.setStringKey("url", uri.toString())
                        CrashReporter.setStringKey("loadTask.getLandscapeId()", task.landscapeId)
                        CrashReporter.recordException(IllegalStateException("info is null"))
                    }
                    else if (LandscapeInfo.isRemote(checkNotNull(info.id))) {
                        updateFilesTimestamp(info)
                        checkServerVersion(info)
                        info.apply()
                        LandscapeInfoCollection.apply()
                    }
                }
            }
        }
    }

    private val syncListener: Task2.TaskFinishCallback = object : Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val t = e.task
            if (t.isSuccess) {
                mainInfoSynced = true
                // The sync task goes into mainTask, and postLoadListener runs when it finishes.
                glInfo = LandscapeInfo(uri.toString())
                val t = glInfo.syncToMainInfo()
                checkNotNull(mainTask).add(t)
                t.onFinishCallback = postLoadListener
            }
        }
    }

    private val postLoadListener: Task2.TaskFinishCallback = object : Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val t = e.task
            if (t.isSuccess) {
                // check throws IllegalStateException when either manifest is missing, before
                // setInfo runs.
                check(glInfo.hasManifest)
                check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
                setInfo(glInfo)
                localPath = glInfo.localPath
                val tg = checkNotNull(mainTask)
                loadTask.preload(tg)
            }
        }
    }

    /**
     * Must run on the background thread, as checkThread enforces. It reuses the collection's info
     * for the URL or creates and registers one, then queues the steps in "successive" mode.
     */
    private fun createMainTask(): TaskGroup {
        TimeUtils.getBackgroundThread().checkThread()
        val task = TaskGroup()
        task.name = "PhotoLandscape.mainTask()"
        val url = uri.toString()
        val info = LandscapeInfoCollection.get(url) ?: let {
            LandscapeInfo(url).apply {
                LandscapeInfoCollection.put(this)
            }
        }

        // With a redownload pending, an existing cache directory is deleted before the manifest
        // load. If no directory exists, the flag is cleared and saved at once.
        if (info.isRedownloadPending) {
            val shortId = LandscapeServer.parseShortId(url)
            val photoCacheDir = LandscapeServer.resolveCachePath(shortId)
            val file = LocalDirectory(photoCacheDir)
            if (file.exists()) {
                val deleteTask = LandscapeDeleteTask(url)
                task.add(deleteTask, false, "successive")
                deleteTask.onFinishSignal.addListener(RedownloadListener(deleteTask, info))
            }
            else {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        val loadTask = LandscapeManifestLoadTask(uri.toString())
        loadTask.onFinishCallback = manifestLoadListener
        task.add(loadTask, false, "successive")
        return task
    }

    /**
     * Clears the redownload flag only when the delete succeeded, so a failed delete leaves it set
     * for the next load.
     */
    class RedownloadListener(private val task: LandscapeDeleteTask, private val landscapeInfo: LandscapeInfo) : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            when {
                (this.task.isSuccess) -> {
                    this.landscapeInfo.isRedownloadPending = false
                    this.landscapeInfo.apply()
                    LandscapeInfoCollection.apply()
                }
            }
        }
    }

    /**
     * d2 is the last check time. For example, a check at noon allows the next one only after noon
     * the following day, and an unset d2 checks at once. The new timestamp is written before the
     * remote load starts and is saved by the caller's apply.
     */
    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        val d1 = TimeUtils.nowGmt()
        val d2 = info.serverVersionCheckTimestamp
        // at most one server version check per day
        if (LandscapeInfo.isRemote(id) && (TimeUtils.isUnset(d2) || d1 > d2 + 86400000L)) {
            Logger.info("CheckLandscapeServerVersion for $id")
            info.serverVersionCheckTimestamp = d1
            RemoteLandscapeLoadTask(id).start()
        }
    }

    /**
     * Logs the previous expiry, then sets it one week past now; the caller saves it.
     */
    private fun updateFilesTimestamp(info: LandscapeInfo) {
        val timestamp = info.filesExpirationGmt
        val id = info.id
        Logger.info("PhotoLandscape.updateLandscapeFileTimestamp(), id=$id, lastUsed=${if (TimeUtils.isUnset(timestamp)) "?" else TimeUtils.formatTimestamp(timestamp) + " GMT"}")
        // files expire one week from now
        info.filesExpirationGmt = TimeUtils.nowGmt() + 604800000L
    }

    fun isMainInfoSynced(): Boolean {
        return mainInfoSynced
    }
    /**
     * Cancels the main group if it is still running and drops the reference before the base
     * dispose.
     */
    override fun doDispose() {
        mainTask?.let{
            if (!it.isFinished) {
                it.cancel()
            }
            mainTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        loadTask.init()
    }

    /**
     * Wraps the background-built chain in tg1 and adds tg1 to tg behind a DelayTask, so the work
     * starts 2000 ms after tg reaches it.
     */
    override fun addPreloadTasks(tg: TaskGroup) {
        val tg1 = TaskGroup()
        val c = object : TaskBuilder {
            override fun build(): Task2 = createMainTask()
        }
        val pt = ThreadedTask(TimeUtils.getBackgroundThread(), c )
        val t: Task2.TaskFinishCallback = syncListener
        pt.onFinishCallback = t
        tg1.add(pt)
        tg1.name = "PhotoLandscape.myLoadTask, uri=$uri"
        // addContentTask adds to tg1 when tg1 starts, not when the preload tasks are set up.
        tg1.onStartSignal.addListener(object : EventListener<Event2> {
            override fun onEvent(e: Event2) {
                addContentTask(tg1)
            }
        })
        var delay = 2000L
        val delayTask = DelayTask(delay, tg1)
        tg.add(delayTask, false, "successive")

        tg1.name = "PhotoLandscape.myPreloadTask, uri=$uri"
        mainTask = tg1
    }

    /**
     * Prefers the manifest name, then the URI, then the default text from the base class.
     */
    override fun toString(): String {
        val info = getInfo()
        if (info != null && info.manifest.name != null) {
            return info.manifest.name!!
        }
        val url = uri
        return url ?: super.toString()
    }

    companion object
}
