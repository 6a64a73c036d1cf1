package app.graphics.math

import rs.lib.mp.event.Signal

/**
 * A base class for a sound manager that controls the overall volume.
 * @param rootDirectory An asset root directory name.
 */
open class SoundManager(rootDirectory: String) {
	var volume = 1f
		private set
	@JvmField
	var volumeChanged = Signal<Any>(true)

	fun setVolume(value: Float) {
		if (volume == value) return
		volume = value
		// Listeners get a null payload and fire only when the volume actually changes.
		volumeChanged.dispatch(null)
	}

	/**
	 * createSound uses this to build asset paths.
	 */
	val assetsPath = rootDirectory

	fun release() {
	}

	companion object
}
