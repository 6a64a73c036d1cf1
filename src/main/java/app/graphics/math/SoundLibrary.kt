/*
 * Base for a sound library that creates load tasks for sound files and starts loaded sounds by
 * name. Its enabled setter notifies the subclass only when the value actually changes.
 */
package app.graphics.math

import app.core.TimeUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController

abstract class SoundLibrary(val manager: SoundManager) {
	protected var disposed = false
		private set
	var enabled = true
		set(value) {
			if (field == value) return
			field = value
			onEnabledChanged(value)
		}

	abstract fun onEnabledChanged(value: Boolean)

	protected val thread: ThreadController

	init {
		// Construction throws IllegalStateException when no worker thread is available.
		thread = TimeUtils.getWorkerThread() ?: throw IllegalStateException("Required value was null.")
	}

	open fun dispose() {
		disposed = true
	}

	abstract fun createTask(name: String?): Task2

	abstract fun startSound(name: String, volume: Float, pan: Float, priority: Int = 0)
}
