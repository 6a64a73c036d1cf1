/*
 * Task group that loads the UI atlas in a variant chosen from the device's density bucket. doInit
 * caps bucket 5 at 4 and makes up the difference with the scale ratio getScale(5)/getScale(4). The
 * atlas getter returns null until the load succeeds, and a cancelled atlas load marks this group
 * as cancelled.
 */
package yo.lib.mp.gl.core

import app.display.DpiInfo
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup

class TextureAtlasTask(private val renderer: RenderStage) : TaskGroup() {
	lateinit var atlasTask: TextureAtlasLoadTask
		private set

	@JvmField
	var sizeLevel: Int = 0

	/**
	 * atlasTask is lateinit, so reading atlas before doInit throws.
	 */
	val atlas: TextureAtlas?
		get() {
			return if (!atlasTask.isSuccess) {
				null
			} else atlasTask.atlas
		}

	private fun toPixels(level: Int): Int {
		// Multiplies 512 by the bucket's scale and truncates; for example, a scale of 1.5 gives
		// 768.
		return (DensityBuckets.INSTANCE.getScale(level) * 512).toInt()
	}

	override fun doFinish(event: TaskEvent) {
		super.doFinish(event)
		// Copies the inner task's cancellation onto this group after the normal finish handling.
		if (atlasTask.isCancelled) {
			isCancelled = true
		}
	}

	override fun doInit() {
		var level = DpiInfo.densityBucket
		var scale = 1f
		if (level == 5) {
			level = 4
			val buckets = DensityBuckets.INSTANCE
			scale = buckets.getScale(5) / buckets.getScale(4)
		}
		// Records the capped bucket, so a device in bucket 5 reports 4 here.
		sizeLevel = level
		// The UI atlas ("ui") in the bucket's variant.
		atlasTask = TextureAtlasLoadTask(renderer, "ui", 2)
		atlasTask.variant = level
		atlasTask.scale = scale
		atlasTask.filter = toPixels(level)
		add(atlasTask)
	}

	fun refresh() {

	}
}
