/*
 * Routes raw input events from the stage to display objects. handleEvent remembers the pressed
 * object and pointer from a down event and sends later events of that gesture straight to it.
 * Otherwise it hit-tests the tree to choose a target. dispatchEvent then tags the event with its
 * drag distance, notifies eventBus, and bubbles the event through interactive ancestors.
 * findHitTarget picks the topmost interactive hit, while containsPoint reports whether any visible
 * part of a subtree covers the point.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import settings.AppSettings
import kotlin.math.abs

open class TouchDispatcher(private val stage: Stage) {
    private var pressedObject: DisplayObject? = null
    private var dragStart: Point2? = null

    val eventBus = Signal<Event2>()

    private var pointerId: Int = -1

    fun handleEvent(rsEvent: InputEvent, timestamp: Long) {
        val event = rsEvent

        val eventType = event.getEventType()
        val pointerCount = event.getPointerCount()

        // The gesture stays captured only while the stored pointerId still appears among the
        // event's pointers.
        var valid = pointerId != -1 && event.findPointerIndex(pointerId) != -1
        val target = pressedObject

        // 0 = down, 5 = pointer down
        if (eventType != 0 && eventType != 5) {
            // If the pressed object was removed from the stage mid-gesture, the stage receives the
            // rest of the gesture.
            if (target != null && !target.isOnStage) pressedObject = stage
            if (pressedObject != null && valid) {
                event.currentTarget = pressedObject
                dispatchEvent(pressedObject, event)
                // 1 = up, 3 = cancel, 6 = pointer up
                if (eventType == 1 || eventType == 3 || eventType == 6) {
                    pressedObject = null
                    pointerId = -1
                }
                return
            }
        }

        // A non-interactive hit is replaced by its nearest interactive ancestor, or by the stage
        // when there is none.
        var targetObject: DisplayObject? = getObjectAt(event.getX2(), event.getY2())

        while (targetObject !=null && !targetObject.isInteractive) {
            targetObject = targetObject.parent
        }

        if (targetObject == null) targetObject = stage

        if (eventType == 0 || eventType == 5) {
            pressedObject = targetObject
            pointerId = event.getToolType(0)
            targetObject.isHit = true
        }

        // With nothing pressed, events over an interactive object are dropped, and only events
        // over empty stage area go on to the stage.
        if (pressedObject == null && targetObject !== stage) {
            return
        }

        targetObject = pressedObject?:targetObject

        dispatchEvent(targetObject, event)
    }

    private fun dispatchEvent(target: DisplayObject?, event: InputEvent) {
        // Horizontal drift past the threshold marks the event handled, and vertical drift past it
        // stops propagation. For example, if dragThreshold() returned 5, moving from (10,10) to
        // (30,12) sets only handled.
        if (event.isStart()) {
            dragStart = Point2(event.getX2(), event.getY2())
            event.setDragStart(dragStart!!)
        }
        else if (dragStart != null) {
            val diffX = event.getX2() - dragStart!!.x
            val diffY = event.getY2() - dragStart!!.y
            event.setHandled(abs(diffX) > AppSettings.dragThreshold())
            event.setPropagationStopped(abs(diffY) > AppSettings.dragThreshold())
        }

        event.currentTarget = target
        eventBus.dispatch(event)

        var currentTarget: DisplayObject? = target
        while (currentTarget != null) {
            if (!currentTarget.isInteractive) {
                currentTarget = currentTarget.parent
                continue
            }

            // bubbles is reset before each handler, so the event climbs further only when motion()
            // sets it back to true. isHit is refreshed against each receiver's whole subtree.
            event.bubbles = false
            event.currentTarget = currentTarget
            currentTarget.isHit = containsPoint(currentTarget, event.getX2(), event.getY2())
            currentTarget.motion(event)

            if (!event.bubbles) break
            currentTarget = currentTarget.parent
        }

        // Clearing the start on up makes the next gesture measure its drift from its own start
        // point.
        if (event.isUp()) {
            dragStart = null
        }
    }

    /**
     * Children are searched from last to first, so later-added children win. Once inside an
     * interactive container other than the stage, plain Bitmap2 leaves also count as hits.
     */
    private fun findHitTarget(displayObject: DisplayObject, x: Float, y: Float, insideInteractive: Boolean): DisplayObject? {
        if (!displayObject.isVisible) return null
        var child: DisplayObject?
        if (displayObject is DisplayObjectContainer) {
            val container = displayObject
            for (i in container.children.size-1 downTo 0) {
                child = findHitTarget(container.getChildAt(i), x, y, if (displayObject.isInteractive && displayObject !== this.stage)true else insideInteractive)
                if (child != null) {
                    return child
                }
            }
        }
        return if (displayObject.isInteractive || (insideInteractive && displayObject is Bitmap2)) {
            if (hitTest(displayObject, x, y)) displayObject else null
        } else null
    }

    private fun hitTest(displayObject: DisplayObject, x: Float, y: Float): Boolean {
        if (!displayObject.wantHitTest()) {
            return false
        }
        val worldMatrix = displayObject.worldTransform
        val a = worldMatrix[0]
        val b = worldMatrix[1]
        val tx = worldMatrix[2]
        val c = worldMatrix[3]
        val d = worldMatrix[4]
        val ty = worldMatrix[5]
        // the point is mapped into local coordinates by the inverse world transform
        val invDet = (1.0f / ((a * d) + (-c * b)))
        val hitTestX = (((d * invDet) * x) - ((b * invDet) * y)) + (((b * ty) - (d * tx)) * invDet)
        val hitTestY = (((-c * invDet) * x) + ((a * invDet) * y)) + (((-ty * a) + (tx * c)) * invDet)
        val hit = displayObject.hitTest(hitTestX, hitTestY)
        return hit
    }

    /**
     * Unlike findHitTarget, this ignores interactivity and returns true at the first visible
     * object in the subtree whose hitTest passes.
     */
    private fun containsPoint(displayObject: DisplayObject?, x: Float, y: Float): Boolean {
        if (displayObject == null) return false
        else if (!displayObject.isVisible) return false
        else if (hitTest(displayObject, x, y)) return true
        if (displayObject !is DisplayObjectContainer) return false
        val displayObjectContainer = displayObject
        val childrenCount = displayObjectContainer.children.size
        var i = 0
        while (i < childrenCount) {
            if (containsPoint(displayObjectContainer.getChildAt(i), x, y)) {
                return true
            }
            i++
        }
        return false
    }

    fun getObjectAt(x: Float, y: Float): DisplayObject? {
        return findHitTarget(this.stage, x, y, false)
    }
}
