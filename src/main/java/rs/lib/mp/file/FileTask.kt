/*
 * Resolves a file for a URL, either from a cache directory or by downloading it into that
 * directory as a child task. doInit registers the task with MasterTaskRegistry and first looks in
 * the main and fallback directories for the name PathUtils.getFileName gives for the URL. A hit
 * calls done() at once. Otherwise a download task is created and added to the group. doFinish
 * unregisters the task and, when the download succeeded, takes its result file and calls
 * onFileReady. In debug builds a static map keyed by URL logs a second task that starts on a URL
 * while one is pending.
 */
package rs.lib.mp.file

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import download.DownloadTask
import download.DownloadTaskFactory
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup

open class FileTask() : TaskGroup() {
    /**
     * Set in doInit only on a cache miss, so it stays null after a cache hit.
     */
    private var downloadTask: DownloadTask? = null
    /**
     * Copied onto the download task in doInit.
     */
    var manual = false
    lateinit var url: String

    lateinit var dir: LocalDirectory

    /**
     * Search this folder in addition to the main [dir] when we are trying to resolve a file from a cache
     */
    var fallbackFile: LocalDirectory? = null

    /**
     * The resolved file, either found in the cache or downloaded
     */
    var resultFile: LocalDirectory? = null
    /**
     * Captured at construction so the debug duplicate check can print where both tasks were
     * created.
     */
    private val creationTrace = Exception()
    init {
        // Construction must happen on the background thread.
        TimeUtils.getBackgroundThread().assertThread()
        userCanRetryAfterError = true
    }

    /**
     * Must run before the task starts, because doInit and toString read the lateinit url and dir,
     * which throw if unset.
     */
    fun init(clientTask: CachedFileLoadTask) {
        url = clientTask.url
        dir = clientTask.dir
        name = "FileDownloadMasterTask, url=" + this.url
    }

    companion object {
        /**
         * Filled and cleared only in debug builds, and shared by all instances.
         */
        private val tasksByUrl = HashMap<String, FileTask>()
    }

    /**
     * Resolve the task when this could be resolved from a disk cache without need to download the file
     * @return true - file is resolved
     */
    protected open fun resolveFromCache(): Boolean {
        // checkNotNull throws when no file name can be taken from the url.
        val name = checkNotNull(PathUtils.getFileName(url))
        var file = LocalDirectory(dir.absolutePath, name).takeIf(LocalDirectory::exists)
        // The fallback folder is tried only when the main dir lacks the file.
        if (file == null && fallbackFile != null) {
            file = LocalDirectory(fallbackFile!!.absolutePath, name).takeIf(LocalDirectory::exists)
        }
        if (file != null) {
            resultFile = file
            return true
        }
        return false
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Pairs with addTask in doInit.
        MasterTaskRegistry.removeTask(this)
        val downloadTask = downloadTask
        // On a cache hit downloadTask is null, so the resultFile from resolveFromCache is kept and
        // onFileReady is not called.
        if (downloadTask?.isSuccess == true) {
            // A successful download must report its file, or this throws.
            val result = downloadTask.resultFile ?: throw IllegalStateException("Required value was null.")
            this.resultFile = result
            onFileReady()
        }
        if (BuildConfig.DEBUG) {
            tasksByUrl.remove(url)
        }
    }

    /**
     * Called after the file has been downloaded.
     */
    open fun onFileReady() {}

    override fun doInit() {
        MasterTaskRegistry.addTask(this)
        val resolved = resolveFromCache()
        // done() finishes without adding any child, so no download runs.
        if (resolved) {
            done()
            return
        }
        if (BuildConfig.DEBUG) {
            val url = url
            var pendingTask = tasksByUrl[url]
            if (pendingTask != null) {
                Logger.severe(
                    """
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=$url, createTrace...
                        ${Logger.stackTraceOf(creationTrace)}, pendingTask.createTrace...
                        ${Logger.stackTraceOf(pendingTask.creationTrace)}
                        """.trimIndent()
                )
            }
            // Overwrites any pending entry, so the later task is the one tracked for this url.
            tasksByUrl[url] = this
        }

        val task = DownloadTaskFactory.create(url, dir.absolutePath)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError

        // The download runs as a child of this group, and doFinish reads its outcome.
        add(task)
        downloadTask = task
        return
    }

    override fun toString(): String {
        var resource: String = url
        if (resource.endsWith(".png") || resource.endsWith(".jpg")) {
            resource = resource.substring(resource.lastIndexOf("/") + 1)
        }

        return "${super.toString()}, resource=$resource"
    }

    fun interface Factory {
        fun create(): FileTask
    }
}
