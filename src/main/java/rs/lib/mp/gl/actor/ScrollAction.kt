package rs.lib.mp.gl.actor

import app.graphics.math.SoundClip

open class ScrollAction(actor: Actor) : ActorBehavior(actor) {
	protected var minBound = 0f
		private set
	protected var maxBound = 0f
		private set
	/**
	 * Start x position of the section where scrolling takes place.
	 */
	@JvmField
	var startX = 0.0f
	/**
	 * Sound synchronized with the actor position.
	 * Its position follows the actor x position relative to scene width,
	 * its speed is faded near the section edges.
	 */
	@JvmField
	var sound: SoundClip? = null
	/**
	 * Width of the fade at the section edges.
	 */
	@JvmField
	var fadeWidth = 0f
	/**
	 * End x position of the section where scrolling takes place.
	 */
	@JvmField
	var length = 100.0f

	/**
	 * If scene width is set, the sound position follows
	 * the actor x position relative to scene width.
	 */
	@JvmField
	var sceneWidth = Float.NaN

	/**
	 * Controls maximum strength of the effect (speed of the sound if set)
	 */
	@JvmField
	var strength  = 1f

	/**
	 * Alpha fades speed near the edges: with startX=0, length=100, fadeWidth=10, screenX=5 gives
	 * 0.5, screenX=50 gives 1, screenX=95 gives 0.5.
	 */
	private fun applySound() {
		var alpha = actor.screenX - startX
		if (alpha > fadeWidth) {
			alpha = length - actor.screenX
		}
		alpha = if (alpha < fadeWidth) alpha / fadeWidth else 1f
		var position = 0.0f
		if (!sceneWidth.isNaN()) {
			// Maps screenX from 0..sceneWidth to -1..1; sceneWidth=200, screenX=50 gives -0.5.
			position = actor.screenX / sceneWidth * 2 - 1
		}
		val speed = alpha * strength
		sound?.setPosition(position)
		sound?.speed = speed
	}

	override fun doFinish() {
		val sound = sound
		if (sound != null) {
			sound.enabled = false
			sound.setPlaying(false)
		}
		this.sound = null
	}

	override fun doPlay(value: Boolean) {
		super.doPlay(value)
		val sound = sound
		if (sound != null) {
			sound.setPlaying(value)
		}
	}

	/**
	 * Bounds are widened by half the actor width on each side, so the actor's centre stops only
	 * once it has fully passed the section edge.
	 */
	override fun doStart() {
		val scaler = actor.projector
		minBound = startX
		maxBound = length
		if (scaler != null) {
			// Converted to the actor's depth so the bounds compare with worldX rather than screen
			// coordinates.
			minBound = scaler.scaleToReference(startX, actor.worldZ)
			maxBound = scaler.scaleToReference(maxBound, actor.worldZ)
		}
		minBound -= actor.width / 2
		maxBound += actor.width / 2
		val sound = sound
		if (sound != null) {
			sound.setPlaying(isPlay)
			sound.enabled = true
		}
	}

	override fun doTick(ms: Long) {
		// vx is in units per second; 16 ms at vx=50 moves 0.8.
		val speed = ms * actor.vx / 1000

		val testX = actor.worldX + speed
		// The actor is clamped to the bound it is heading toward and the action finishes instead
		// of overshooting.
		if (speed > 0) {
			if (testX > maxBound) {
				actor.worldX = maxBound
				finish()
				return
			}
		} else {
			if (testX < minBound) {
				actor.worldX = minBound
				finish()
				return
			}
		}
		actor.worldX = testX
		if (sound != null) applySound()
	}

}
