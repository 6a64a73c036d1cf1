/*
 * Downloads a packed sprite tree archive and loads the unpacked tree for a renderer, as a
 * composite task. doInit queues a background ThreadedTask whose builder makes a LoadTask. That
 * LoadTask may first wait on a purge timeout, then downloads the zip, picks the unpacked .bin from
 * files or cache storage, loads it on the renderer's thread and publishes spriteTree. Cancelling
 * the outer task cancels a still running background task, and a cancelled first background task
 * cancels the outer one. doRetry replaces the background task and is rejected while the previous
 * one is still running.
 */
package rs.lib.mp.pixi

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import java.util.HashMap
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.AppStorage
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadedTask

class SpriteTreeDownloadTask(
  renderer: RenderStage,
  /**
   * Sprite tree file name
   */
  val fileName: String,
  private val revision: Int,
  dirUrl: String, dirPath: String
) : SpriteTreeLoadTask(renderer) {
  /**
   * Dispatched with null each time a LoadTask starts, including ones made by doRetry.
   */
  @JvmField
  var onLoadStart = Signal<Any?>()
  private var mainThreadTask: ThreadedTask? = null
  /**
   * Passed to the disk load of the unpacked tree, so it must be set before that load is built.
   */
  var priority = 2
  /**
   * Appended as a query to the zip URL when non-zero; because zipUrl is lazy, a change after its
   * first read in doInit or toString has no effect.
   */
  var version = 0

  /**
   * URL to the remote zip file
   */
  private val zipUrl: String by lazy {
    // Example: fileName "trees", revision 3 and dirUrl "d" give "d/trees_3.zip", and version 5
    // turns it into "d/trees_3.zip?5".
    val zipName = "$fileName" + "_$revision.zip"
    var url = "$dirUrl/$zipName"
    if (version != 0) {
      url += "?${version}"
    }
    url
  }

  /**
   * Local directory in application storage
   */
  private val dir: LocalDirectory

  /**
   * Local directory in application cache storage
   */
  private val cacheDir: LocalDirectory?
  // for debug
  private var creationStack: RuntimeException? = null
  private var stageName: String? = null

  init {
    // Construction is bound to the renderer's thread, which checkThread enforces.
    renderer.threadController.checkThread()
    var storage = AppStorage
    dir = LocalDirectory(storage.filesDir, dirPath)
    // Cache storage may be absent, in which case cacheDir stays null and no fallback directory is
    // used.
    var cachePath: String? = storage.cacheDir
    cacheDir = if (cachePath != null) {
      LocalDirectory(cachePath, dirPath)
    } else null

    if (BuildConfig.DEBUG) {
      creationStack = RuntimeException()
      stageName = checkNotNull(renderer.stage).name
    }

    userCanRetryAfterError = true
  }

  override fun doFinish(event: TaskEvent) {
    super.doFinish(event)
    if (BuildConfig.DEBUG) {
      // Unregisters from the debug registry that doInit fills.
      tasksByZipUrl.remove(zipUrl)
    }
    // Only a still running background task is cancelled, but the reference is dropped in every
    // case so doRetry can install a new one.
    if (isCancelled) {
      mainThreadTask?.let {
        if (it.isRunning) {
          Logger.info("Before mainThreadTask.cancel()")
          it.cancel()
        }
      }
    }
    mainThreadTask = null
  }

  override fun doInit() {
    name = "SpriteTreeDownloadTask(), $zipUrl"
    val stage = checkNotNull(renderer.stage)
    if (BuildConfig.DEBUG) {
      creationStack = RuntimeException()
      stageName = stage.name
      // In debug builds, a second task for the same URL and renderer (compared by hash code) that
      // starts while the first is still registered is reported with the earlier task's state and
      // creation stack, but is not stopped.
      val pendingTask = tasksByZipUrl.get(zipUrl)
      if (pendingTask != null && pendingTask.renderer.hashCode() == renderer.hashCode()) {
        CrashReporter.setStringKey("stageName", stageName)
        CrashReporter.setStringKey("zipUrl", zipUrl)
        CrashReporter.setBoolKey("pending.finished", pendingTask.isFinished)
        CrashReporter.setBoolKey("pending.cancelled()", pendingTask.isCancelled)
        CrashReporter.setStringKey("pending.error", "" + pendingTask.error)
        CrashReporter.setIntKey("renderer.hash", renderer.hashCode())
        CrashReporter.setIntKey("pending.renderer.hash", pendingTask.renderer.hashCode())
        pendingTask.creationStack?.let {
          CrashReporter.setStringKey("pending.stack", Logger.stackTraceWithCauses(it, true))
        }
        CrashReporter.recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
      }
      tasksByZipUrl.put(zipUrl, this)
    }
    val b = ThreadedTask(TimeUtils.getBackgroundThread(), LoadTaskBuilder())
    b.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + zipUrl
    // Propagates cancellation upward: if the background task was cancelled while this task was
    // not, this task is cancelled too.
    b.onFinishCallback = Task2.TaskFinishCallback { e ->
      if (!isCancelled && b.isCancelled) {
        this.cancel()
      }
    }
    add(b)
    mainThreadTask = b
  }

  override fun doRetry(retry: Boolean) {
    // Clears the previous error before a fresh attempt; the retry flag reaches the download client
    // as its manual setting.
    error = null
    // A retry while the previous background task is still running throws IllegalStateException.
    mainThreadTask?.let {
      if (it.isRunning) {
        throw IllegalStateException("mainThreadTask is running.")
      }
    }
    val c = LoadTaskBuilder()
    c.retry = retry
    val m = ThreadedTask(TimeUtils.getBackgroundThread(), c)
    m.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + zipUrl
    add(m)
    mainThreadTask = m
  }

  override fun toString(): String {
    return super.toString() + ", zipUrl=" + zipUrl
  }

  private inner class LoadTaskBuilder : TaskBuilder {
    var retry: Boolean = false

    override fun build(): Task2 {
      return LoadTask(retry)
    }
  }

  /**
   * Runs on the background thread as a composite of an optional purge timeout, then the zip
   * download, then the disk load on the renderer's thread.
   */
  inner class LoadTask(private val manual: Boolean) : CompositeTask() {
    private var diskLoadTask: ThreadedTask? = null

    /**
     * A failed download returns here without queuing a disk load.
     */
    private val finishListener = Task2.TaskFinishCallback { e ->
      val zipLoadTask = e.task as ZipLoadTask
      if (!zipLoadTask.isSuccess) {
        return@TaskFinishCallback
      }
      // The .bin in files storage is preferred; when it is missing and cache storage exists, the
      // cache copy is used, and if that is missing too the task fails with a reported exception.
      // Without cache storage the files path is kept even if its file is absent.
      val path = "/" + zipLoadTask.fileName
      var dir = dir.absolutePath + path
      val f = LocalDirectory("$dir.bin")
      val cacheDir = cacheDir
      if (cacheDir != null && !f.exists()) {
        dir = cacheDir.absolutePath + path
        if (!LocalDirectory(cacheDir.absolutePath + path + ".bin").exists()) {
          CrashReporter.setStringKey("filePath", dir)
          CrashReporter.recordException(IllegalStateException("SpriteTree bin file missing even in cache"))
          errorFinish(RsError("error", Localizer.translate("Error")))
          return@TaskFinishCallback
        }
      }
      // The disk load is only queued while the renderer has not started; otherwise this task
      // finishes with an error.
      if (renderer.isStarted) {
        errorFinish(RsError("error", "Error"))
        return@TaskFinishCallback
      }
      val threadController = renderer.threadController
      // The path passed on has no .bin extension.
      val diskLoadTask = ThreadedTask(threadController, BinLoadTaskBuilder(this@SpriteTreeDownloadTask, dir))
      this.add(diskLoadTask)
      this.diskLoadTask = diskLoadTask

    }

    private fun addLoadTask() {
      FilePurgeManager.watch(this)
      // Registers with FilePurgeManager, then downloads into files storage, with cache storage as
      // an extra directory the client may load from.
      val loadTask = ZipLoadTask(fileName, revision, zipUrl, LocalDirectory(dir.absolutePath))
      loadTask.downloadClient.extraLoadDir = this@SpriteTreeDownloadTask.cacheDir
      loadTask.downloadClient.manual = manual
      loadTask.onFinishCallback = finishListener
      this.add(loadTask)
    }

    private fun startLoad() {
      addLoadTask()
    }

    /**
     * Returns null when FilePurgeManager gives no timeout task; otherwise the download starts only
     * when that timeout task finishes.
     */
    private fun createCacheTask(): Task2? {
      val j = FilePurgeManager.createTimeoutTask() ?: return null
      j.onFinishCallback = Task2.TaskFinishCallback { startLoad() }
      return j
    }

    override fun doFinish(event: TaskEvent) {
      super.doFinish(event)
      if (isSuccess) {
        // checkNotNull throws if no disk load was queued; the loaded tree becomes spriteTree, and
        // a null tree after success is reported as an inconsistency.
        val e = checkNotNull(diskLoadTask).target as SpriteTreeDiskLoadTask
        spriteTree = e.spriteTree
        if (spriteTree == null) {
          CrashReporter.setStringKey("diskLoadTask.error", e.error?.toString())
          CrashReporter.setBoolKey("diskLoadTask.isSuccess", e.isSuccess)
          CrashReporter.setBoolKey("diskLoadTask.isStarted", e.isStarted())
          CrashReporter.recordException(IllegalStateException("spriteTree is null, while isSuccess"))
        }
      }
      diskLoadTask = null
    }

    override fun doInit() {
      name = "LoadTask(), fileName=$fileName"
      val j = createCacheTask()
      if (j != null) {
        add(j)
        return
      }
      addLoadTask()
    }

    override fun doStart() {
      super.doStart()
      this@SpriteTreeDownloadTask.onLoadStart.dispatch(null)
    }

  }

  /**
   * Builds the load of the unpacked sprite tree (path without extension) at the task's priority.
   */
  private class BinLoadTaskBuilder(private val owner: SpriteTreeDownloadTask, private val path: String) : TaskBuilder {
    override fun build(): Task2 = SpriteTreeDiskLoadTask(owner.renderer, path, owner.priority)
  }

  companion object {
    /**
     * Debug-only registry of running tasks keyed by zip URL, shared by all instances; entries are
     * added in doInit and removed in doFinish.
     */
    private val tasksByZipUrl = HashMap<String, SpriteTreeDownloadTask>()
  }
}
