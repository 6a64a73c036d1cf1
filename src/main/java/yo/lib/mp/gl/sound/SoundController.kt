/*
 * Gives each sound controller its own sound pool and registers it with the context, so pausing the
 * context and stopAll also reach it.
 */
package yo.lib.mp.gl.sound

import app.graphics.math.SoundFactory
import app.graphics.math.SoundLibrary

open class SoundController(soundContext: SoundContext) {
	@JvmField
	protected var soundContext: SoundContext = soundContext
	var pool: SoundLibrary

	init {
		pool = SoundFactory.createPool(soundContext.soundManager)
		soundContext.addPool(pool)
	}
}
