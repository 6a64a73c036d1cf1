/*
 * Downloads an appdata file by server path on a background thread, then loads that local file as a
 * bitmap texture. startLoadTask builds a TaskGroup holding a ThreadedTask. Inside it, an optional
 * purge timeout task and the download run one after the other, and the download's finish callback
 * records the local file path. Only when the threaded task succeeds does loadBitmap add a texture
 * load to the same group. When the group finishes, this task ends with the group's error or with
 * done(), and does nothing if the group was cancelled.
 */
package yo.lib.mp.gl.core

import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.BaseBitmapTextureLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureLoaders
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.ThreadedTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Loads appdata texture from the server and obtains a bitmap texture from it.
 */
class AppdataTextureTask(private val renderer: RenderStage, private val serverPath: String, private val timeoutMs: Long) : TextureLoadTask() {
	/**
	 * Set by startLoadTask and cleared when the group finishes or is cancelled; loadBitmap's
	 * checkNotNull throws if it has already been cleared.
	 */
	private var loadTask: TaskGroup? = null
	/**
	 * Assigned only after a successful download; loadBitmap reads it, so it must run only after
	 * the download has succeeded.
	 */
	private lateinit var bitmapPath: String
	/**
	 * The GL filter flags the loaded texture gets (BaseTexture.filter); null keeps its own.
	 */
	private var flags: Int? = null

	init {
		// Allows a failed load to be retried through doRetry, which starts a fresh group.
		userCanRetryAfterError = true
	}

	fun setFlags(flags: Int) {
		this.flags = flags
	}

	private fun loadBitmap() {
		// The loader gets the current base texture, and on success the loaded texture replaces it as
		// base texture.
		var task = TextureLoaders.loadFromPath(renderer, bitmapPath, baseTexture)
		task.depth = depth
		task.onFinishCallbackFun = {
			task = it.task as BaseBitmapTextureLoadTask
			Logger.info("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
			if (task.isSuccess) {
				val texture = task.requireBaseTexture()
				flags?.let { texture.filter = it }
				// The factory lets a new task be built later that reloads the same server path at
				// the same depth.
				texture.loaderFactory = Factory(texture, renderer, serverPath, timeoutMs, depth)
				baseTexture = texture
			}
		}

		// The bitmap load joins the same group, so the group's finish callback also reflects this
		// load's outcome.
		checkNotNull(loadTask).add(task)
	}

	private fun setBitmapPathFromResult(task: CachedFileLoadTask) {
		// Throws if the download reports no result file.
		bitmapPath = checkNotNull(task.resultFile).absolutePath
	}

	private fun createDownloadTask(): CachedFileLoadTask {
		val task = AppdataFileDownloadTask(serverPath, timeoutMs)
		task.onFinishCallback = Task2.TaskFinishCallback {
			// A cancelled or failed download leaves bitmapPath unset.
			if (task.isCancelled) return@TaskFinishCallback
			if (task.error != null) {
				return@TaskFinishCallback
			}

			setBitmapPathFromResult(task)
		}
		return task
	}

	private fun startLoadTask() {
		val loadTask = TaskGroup()
		this.loadTask = loadTask
		loadTask.name = "AppdataTextureDownloadTask.loadTask"
		loadTask.onFinishCallback = Task2.TaskFinishCallback {
			// Cleared first, so a later doCancel returns at once.
			this@AppdataTextureTask.loadTask = null
			val error = loadTask.error
			Logger.info("loadTask.error=${loadTask.error}, serverPath=$serverPath, isCancelled=${loadTask.isCancelled}")
			if (loadTask.isCancelled) {
				return@TaskFinishCallback
			}

			if ((error != null)) {
				errorFinish(error)
				return@TaskFinishCallback
			}

			done()
		}
		val mainTask = ThreadedTask(
			TimeUtils.getBackgroundThread(),
			object : TaskBuilder {
				override fun build(): Task2 {
					val group = TaskGroup()
					group.name = "AppdataTextureDownloadTask.c"
					val preloadTask = FilePurgeManager.createTimeoutTask()
					if (preloadTask != null) {
						// Passing "successive" makes the purge task finish before the download
						// starts.
						group.add(preloadTask, false, "successive")
					}
					group.add(createDownloadTask(), false, "successive")
					return group
				}
			}
		)
		mainTask.onFinishCallback = Task2.TaskFinishCallback {
			Logger.info("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess}, mainTask.isCancelled=${mainTask.isCancelled}")
			// A failed or cancelled threaded task skips the bitmap load, and the outer group's
			// callback reports the outcome.
			if (!mainTask.isSuccess) {
				return@TaskFinishCallback
			}

			loadBitmap()
		}

		loadTask.add(mainTask)
		loadTask.start()
	}

	override fun doCancel() {
		// Cancels the group only while it is running; the reference is dropped in either case.
		if (loadTask == null) return
		if (loadTask!!.isRunning) {
			loadTask!!.cancel()
		}

		loadTask = null
	}

	override fun doRetry(transient: Boolean) {
		// Each retry builds a new group and a new download from scratch.
		startLoadTask()
	}

	override fun doStart() {
		startLoadTask()
	}

	/**
	 * Rebuilds a loader for an existing texture so it can be reloaded from the same server path,
	 * timeout and depth; the new task loads into that same base texture.
	 */
	class Factory(private val texture: BaseTexture, private var renderer: RenderStage, private val serverPath: String, private val timeoutMs: Long, private val layer: Int) : TextureLoadTask.LoaderFactory() {
		override fun create(): TextureLoadTask {
			val node = AppdataTextureTask(renderer, serverPath, timeoutMs)
			node.baseTexture = texture
			node.depth = layer
			return node
		}
	}
}
