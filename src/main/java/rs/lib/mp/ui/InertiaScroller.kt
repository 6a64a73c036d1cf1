/*
 * Turns a drag into a decaying scroll. onPress starts a sample list with the orientation's main
 * axis stored as x, and onMove appends DragSamples holding deltas and durations. release estimates
 * velocity from the last 150 ms, caps it, and starts a 16 ms IdleTimer. Each tick emits one
 * InertiaEvent per elapsed 60 fps frame while velocity decays by 5% per frame until it drops under
 * minVelocity.
 */
package rs.lib.mp.ui

import settings.AppSettings
import app.time.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import app.time.IdleTimer
import kotlin.math.abs
import kotlin.math.roundToInt

class InertiaScroller {
	/**
	 * Null until the first press; onMove and release do nothing before that.
	 */
	private var samples: ArrayList<DragSample>? = null
	private var velocity = 0f
	private val inertiaEvents = Signal<InertiaEvent>()
	private var horizontal = true
	private val ticker = IdleTimer(16)
	private val minVelocity = .0001f
	private val maxVelocity = .1f
	private var lastTime = -1L
	private var orientation: Int? = 2

	init {
		ticker.signal.add(this::tick)
	}

	fun dispose() {
		ticker.signal.remove(this::tick)
		ticker.stop()
	}

	fun computeVelocity(): Float {
		val t = Clock.currentTimeMillis()
		val samples = samples ?: throw IllegalStateException("Required value was null.")
		// Only samples from the last 150 ms count toward the velocity.
		while (samples.size != 0 && t - samples[0].getTime() >= 150) {
			samples.removeAt(0)
		}
		if (samples.size == 0) return 0f
		var d: Long = 0
		var dt: Long = 0
		for (sample in samples) {
			d += sample.getDeltaX().toLong()
			dt += sample.getDuration().toLong()
		}
		// Under 20 ms of motion yields zero; deltas of 30 and 20 over 10 + 10 ms give 50 / 20 =
		// 2.5 divided by the time scale, which release then caps to 0.1.
		if (dt < 20) return 0f
		return d.toFloat() / AppSettings.getTimeScale() / dt
	}

	private fun tick(e: Event) {
		val t = Clock.currentTimeMillis()
		var dt = t - lastTime
		lastTime = t
		val frameDt = 1000 / 60.0f
		// A 40 ms gap gives 40 / 16.67 ≈ 2.4, which rounds to 2 frames.
		val nframes = (dt / frameDt).roundToInt()
		for (i in 0 until nframes) {
			var dx = velocity * AppSettings.getTimeScale() * frameDt
			velocity *= 0.95f
			// The frame that falls under minVelocity stops the ticker without emitting its step.
			if (abs(velocity) < minVelocity) {
				ticker.stop()
				return
			}
			var event = InertiaEvent(dx)
			inertiaEvents.dispatch(event)
		}
	}

	fun getInertiaEvents(): Signal<InertiaEvent> {
		return inertiaEvents
	}


	/**
	 * 1 is vertical, any other value or null is horizontal
	 * @param value
	 */
	fun setOrientation(value: Int?) {
		if (orientation == value) return
		orientation = value
		// Only 1 means vertical.
		horizontal = orientation == null || orientation != 1
	}

	fun release() {
		if (samples == null) return
		velocity = computeVelocity()
		// Velocity is capped in both directions.
		velocity = velocity.coerceIn(-maxVelocity, maxVelocity)
		// Resets lastTime so the first tick measures from the release, not from an earlier run.
		lastTime = Clock.currentTimeMillis()
		ticker.start()
	}

	fun stopInertia() {
		velocity = 0f
		ticker.stop()
	}

	fun onAttach() {
	}

	fun onDetach() {
	}

	fun onPress(event: InputEvent) {
		// Vertical drags swap coordinates so the scroll axis is always in x.
		val p = Point2(if (horizontal) event.getX2() else event.getY2(), if (horizontal) event.getY2() else event.getX2())
		val t = Clock.currentTimeMillis()
		val samples = ArrayList<DragSample>()
		samples.add(DragSample(t, p))
		this.samples = samples
	}

	fun onMove(event: InputEvent) {
		val samples = samples ?: return
		val t = Clock.currentTimeMillis()
		val p = Point2(if (horizontal) event.getX2() else event.getY2(), if (horizontal) event.getY2() else event.getX2())
		val sample = DragSample(t, p)
		// Never empty here, since onPress seeds the list with one sample.
		val last = samples[samples.size-1]
		sample.setDeltaX(p.x - last.getPoint().x)
		sample.setDuration((t - last.getTime()).toFloat())
		samples.add(sample)
	}

	class InertiaEvent(dx: Float): Event("inertia") {
		private var step = dx

		fun getStep(): Float {
			return step
		}
	}
}
