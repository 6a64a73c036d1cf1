/*
 * Records one pointer position and its time, plus the axis delta and elapsed millis since the
 * previous sample, which InertiaScroller sets.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.Point2

class DragSample(
	private var time: Long,
	private var point: Point2,
) {
	private var duration = 0f
	private var deltaX = 0f
	fun getDuration(): Float {
		return duration
	}

	fun setDuration(value: Float) {
		duration = value
	}

	fun getDeltaX(): Float {
		return deltaX
	}

	fun setDeltaX(deltaX: Float) {
		this.deltaX = deltaX
	}

	fun getTime(): Long {
		return time
	}

	fun getPoint(): Point2 {
		return point
	}

}
