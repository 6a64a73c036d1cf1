/*
 * Defines the base for a playable sound clip that follows the manager's volume. At construction it
 * posts a listener onto the manager's volumeChanged signal, and each event reaches onSoundEvent
 * unless the clip is disposed. dispose disables the clip, posts the listener's removal and then
 * calls releaseResources. The secondary constructor records a library and path and marks the clip
 * pooled.
 */
package app.graphics.math

import app.core.TimeUtils
import rs.lib.mp.event.EventListener

abstract class SoundClip(val manager: SoundManager) {
	protected var disposed = false
		private set
	private var soundPool: SoundLibrary? = null
	open var enabled = true
	@JvmField
	var layer = 0
	protected open var pan = 0f
	protected var playing = false
		private set
	open var speed = 1f
	protected var balance = 0.5f
	var priority = -1
	protected var path: String? = null
	protected var pooled = false
	open var maxVolume = 1f

	open var volume: Float = 0.5f
		set(value) {
			if (field == value) return
			// The stored value is clamped to 0..1, so 1.4 is stored as 1 and -0.2 as 0.
			field = value.coerceAtLeast(0f).coerceAtMost(1f)
		}

	private val listener: EventListener<Any?> = object : EventListener<Any?> {
		override
		fun onEvent(event: Any?) {
			// Removal of the listener is only posted by dispose, so an event can still arrive
			// afterwards and is dropped here.
			if (disposed) return
			onSoundEvent()
		}
	}

	protected abstract fun onSoundEvent()
	protected abstract fun onPlayingChanged(playing: Boolean)
	protected abstract fun releaseResources()

	init {
		TimeUtils.getBackgroundThread().post { manager.volumeChanged.addListener(listener) }
	}

	fun dispose() {
		disposed = true
		enabled = false
		TimeUtils.getBackgroundThread().post { manager.volumeChanged.removeListener(listener) }
		releaseResources()
	}

	/**
	 * Places the sound between the left (-1) and the right (1) speaker.
	 */
	fun setPosition(value: Float) {
		pan = value
	}

	fun setPlaying(value: Boolean) {
		// Setting the same state again does not call onPlayingChanged.
		if (playing == value) return
		playing = value
		onPlayingChanged(value)
	}

	constructor(manager: SoundManager, soundPool: SoundLibrary, path: String) : this(manager) {
		this.path = path
		this.soundPool = soundPool
		pooled = true
	}
}
