package app.graphics.math

/**
 * A base class for an object that controls playback.
 * It can be enabled or disabled, started or stopped, and restarted.
 */
abstract class PlaybackController(val manager: SoundManager) {

	var enabled = true
		private set
	var playing = false
		private set

	/**
	 * onRestart always runs, whatever the enabled or playing state.
	 */
	fun restart() {
		onRestart()
	}

	fun setEnabled(value: Boolean) {
		// The callbacks below fire only on an actual change.
		if (enabled == value) return
		enabled = value
		onEnabledChanged(value)
	}

	fun setPlaying(value: Boolean) {
		if (playing == value) return
		playing = value
		onPlayingChanged(value)
	}

	abstract fun onRestart()
	abstract fun onEnabledChanged(enabled: Boolean)
	abstract fun onPlayingChanged(playing: Boolean)
}
