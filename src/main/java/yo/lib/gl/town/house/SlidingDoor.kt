/*
 * Animates a display object as a door turning on a vertical hinge, by scaling the object
 * horizontally about its left or right edge. open() and close() set a target angle and start an
 * IdleTimer. Each timer tick moves the angle toward the target at 540 degrees per second, clamps
 * it on arrival, stops the timer and then rebuilds the object's custom transform. selectDob()
 * captures the object's original position and bounds size, which every transform is built from,
 * and restores them on the previous object when switching.
 */
package yo.lib.gl.town.house

import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.Point2

class SlidingDoor(dob: DisplayObject?=null) {

	companion object {
		const val LEFT = 1
		const val RIGHT = 2
	}


	private var myDob: DisplayObject? = null

	/**
	 * Door max open angle in degrees
	 */
	var maxAngle = 180f
		set(value) {
			if (field==value) return
			field = value
			// Redraws at the current angle; the new limit takes effect only on the next open() or
			// close().
			update()
		}

	/**
	 * Minimum anglet o close the door
	 */
	var minAngle = 0f
		set(value) {
			if (field==value) return
			field = value
			update()
		}


	/**
	 * Axis to rotate sliding door around
	 */
	var pivotAxis: Int = 1
		set(value) {
			if (field==value) return
			field = value
			update()
		}

	/**
	 * Door speed in degrees per second
	 */
	private var mySpeedAnglePerSecond = 540f

	/**
	 * Animated angle to rotate around axis
	 */
	private var myAngle = 0f
	/**
	 * The angle that tick() moves myAngle toward; it is set by open() and close().
	 */
	private var myTargetAngle = 0f

	private val mySize = Point2()
	private lateinit var myLocation: Point2

	private val tick = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			tick()
		}
	}
	private val myTimer = IdleTimer(33);

	init {
		if (dob != null) selectDob(dob)
		myTimer.onTick.addListener(tick)
	}

	private fun selectDob(value: DisplayObject) {
		val myDob = myDob
		if (myDob != null && (myDob === value)) return
		if (myDob != null) {
			// reset dob if needed
			myDob.x = myLocation.x
			myDob.y = myLocation.y
			DisplayUtil.setWidthOf(myDob, mySize.x)
			DisplayUtil.setHeightOf(myDob, mySize.y)
		}
		this.myDob = value
		// Resets the custom transform and records the untouched position and size, so update() can
		// always rebuild from them.
		value.customTransform = MatrixUtils.identity3()
		myLocation = Point2(value.x, value.y)
		DisplayUtil.computeBounds(value, mySize)
	}

	private fun update() {
		val dob = this.myDob ?: return
		val matrix = checkNotNull(dob.customTransform)

		when (pivotAxis) {
			LEFT -> {
				MatrixUtils.setIdentity2d(matrix)
				MatrixUtils.translate(matrix, 0f, 0f)
				// The x scale is -(angle - 90) / 90: 0 degrees gives 1 (full width), 45 gives 0.5,
				// 90 gives 0 (edge-on) and 180 gives -1 (mirrored).
				MatrixUtils.scale(matrix, -((myAngle - 90) / 90), 1f)
				MatrixUtils.translate(matrix, myLocation.x - dob.pivotX, (myLocation.y - dob.pivotY) )
			}
			RIGHT -> {
				MatrixUtils.setIdentity2d(matrix)
				// Shifting by the width before scaling keeps the right edge fixed as the hinge;
				// the last translate moves the object back by that width.
				MatrixUtils.translate(matrix, -mySize.x, 0f)
				MatrixUtils.scale(matrix, -((myAngle - 90) / 90), 1f)
				MatrixUtils.translate(matrix, myLocation.x + mySize.x - dob.pivotX, (myLocation.y - dob.pivotY) )
			}
		}

		// Any other pivotAxis value leaves the matrix unchanged, but the transform is still marked
		// as updated.
		dob.customTransformUpdated()
	}

	/**
	 * Close sliding door
	 */
	fun close() {
		// The door is already at or below minAngle, so the timer is not started.
		if (myAngle <= minAngle) return
		myTargetAngle = minAngle
		myTimer.start()
	}

	fun dispose() {
		myTimer.onTick.removeListener(tick)
		myTimer.stop()
	}

	/**
	 * Checks if sliding door is open
	 */
	fun isOpen(): Boolean {
		return myAngle>minAngle
	}

	/**
	 * Open sliding door
	 */
	fun open() {
		if (myAngle >= maxAngle) return
		myTargetAngle = maxAngle
		myTimer.start()
	}

	fun setDob(value: DisplayObject) {
		if (this.myDob === value) return
		selectDob(value)
		update()
	}

	fun setPlay(play: Boolean) {
		myTimer.setRunning(play)
	}

	fun tick() {
		val elapsed = myTimer.elapsed()
		// At 540 degrees per second, 33 ms of elapsed time gives 17.82 degrees.
		val deltaAngle = mySpeedAnglePerSecond * elapsed / 1000f
		val targetAngle = myTargetAngle
		val angle = myAngle
		if (targetAngle > angle) {
			myAngle += deltaAngle
			// An overshoot snaps to the target and stops the timer, so the door ends exactly at
			// minAngle or maxAngle.
			if (myAngle > targetAngle) {
				myTimer.stop()
				myAngle = myTargetAngle
			}
		}else if (targetAngle<angle)
		{
			myAngle -= deltaAngle
			if (myAngle < targetAngle) {
				myTimer.stop()
				myAngle = myTargetAngle
			}
		} else {
			myTimer.stop()
		}
		update()
	}

}
