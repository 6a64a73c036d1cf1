/*
 * Base for a streamed sound that keeps its own enabled, looping, volume and pan state, which
 * subclasses can override. createSound builds an asset path from the manager's root and hands it
 * to SoundFactory to make the concrete effect.
 */
package app.graphics.math

import app.core.TimeUtils
import rs.lib.mp.file.PathUtils
import rs.lib.mp.thread.ThreadController

/**
 * A base class for a sound stream to be played back by an audio engine.
 */
abstract class StreamSound(val manager: SoundManager) {

	private var disposed = false
	private var enabled = true
	private var looping = true
	private var volume = 1f
	private var pan = 0.5f
	private val thread: ThreadController

	init {
		thread = TimeUtils.getWorkerThread() ?: throw IllegalStateException("Required value was null.")
	}

	open fun dispose() {
		disposed = true
	}

	open fun setLooping(value: Boolean) {
		looping = value
	}

	open fun setPan(value: Float) {
		pan = value
	}

	open fun setEnabled(value: Boolean) {
		enabled = value
	}

	abstract fun setPaused(play: Boolean)

	open fun setVolume(value: Float) {
		volume = value
	}

	abstract fun play()
	abstract fun isInitialized(): Boolean
	abstract val duration: Float

	companion object {
		fun createSound(manager: SoundManager, relativePath: String): StreamSound {
			var path = "assets://" + manager.assetsPath + "/" + relativePath
			val ext = PathUtils.getExtension(path)
			if (ext == null) {
				path = "$path.mp3"
			}
			return SoundFactory.createEffect(manager, path)
		}
	}
}
