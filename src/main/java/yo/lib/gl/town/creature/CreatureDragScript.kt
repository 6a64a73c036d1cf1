/*
 * A creature script that lets the user lift a creature by dragging it upward and lowers it again
 * by parachute. Start pauses the creature's previous script, installs itself, records the body's
 * play flag, animation state and time scale, and switches to the walk animation. Finish restores
 * those values and reinstalls the previous script. A horizontal drag before lifting ends the
 * script. An upward drag lifts the creature, which then follows the pointer. Releasing it above
 * ground runs a CreatureParachuteScript sub-script, whose uncancelled completion finishes this
 * script.
 */
package yo.lib.gl.town.creature

import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.script.Script

/**
 * Drag
 */
class CreatureDragScript(creature: Creature) : CreatureScript(creature) {
    var wasBodyPlaying = false
    var wasStatePlaying = false
    private var oldScreenPoint: Point2? = null
    private lateinit var oldWorldPoint: Point2
    private lateinit var dragScreenPoint: Point2
    var oldStateName: String? = null
    private var oldTimeScale = 1f

    /**
     * True once the creature was dragged upwards and follows the pointer
     */
    var isPicked = false
    var prevScript: Script? = null

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        // Body playback follows the script's play state, so pausing the drag freezes the
        // animation.
        creature.body.isPlay = play
    }

    override fun doStart() {
        super.doStart()

        if (!creature.canDragUp) {
            // Creatures that cannot be lifted cancel immediately, before any state is captured;
            // doFinish skips cancelled runs, so nothing is restored from unset fields.
            cancel()
            return
        }

        prevScript = creature.getScript()
        // The previous script is paused rather than cancelled so doFinish can hand control back to
        // it.
        if (prevScript != null) prevScript!!.isPlay = false

        creature.setScript(this)
        dragScreenPoint = Point2(creature.screenX, creature.screenY)
        oldScreenPoint = dragScreenPoint
        oldWorldPoint = Point2(creature.worldX, creature.worldY)

        val armature = checkNotNull(creature.body.getCurrentArmature())
        val animation = armature.getAnimation()
        oldTimeScale = animation.getTimeScale()
        oldStateName = animation.getState()?.getName()
        wasBodyPlaying = creature.body.isPlay
        // With no current animation state this is false, so doFinish stops instead of playing.
        wasStatePlaying = animation.getState()?.isPlaying() == true

        creature.body.setAnimationName(ArmatureBody.WALK_ANIMATION)
        creature.body.startAnimation()
        creature.body.isPlay = isPlay
    }

    override fun doFinish() {
        // Only a normal finish restores the captured body and animation state and reinstalls the
        // previous script.
        if (isCancelled) return

        creature.body.isPlay = wasBodyPlaying
        val arm = checkNotNull(creature.body.getCurrentArmature())
        val animation = arm.getAnimation()
        animation.setTimeScale(oldTimeScale)
        if (wasStatePlaying) {
            animation.gotoAndPlay(oldStateName)
        } else {
            animation.gotoAndStop(oldStateName)
        }
        creature.setScript(prevScript)
    }

    /**
     * Scratch points reused on every move event.
     */
    val p1 = Point2()
    val p2 = Point2()

    override fun doMotion(e: InputEvent) {
        // Once the creature is lifted, input events stop bubbling, so outer handlers do not also
        // react to the drag.
        e.bubbles = !isPicked

        if (e.isStart()) {
            val sp = Point2(creature.screenX, creature.screenY)
            // Each new press re-anchors the drag at the creature's current screen position and
            // cancels a running parachute; that cancel does not finish this script, so a falling
            // creature can be caught again.
            dragScreenPoint = sp
            subScript?.cancel()
        } else if (e.isMove()) {
            val startPoint = checkNotNull(actor.dragStartPoint)
            // A sideways drag that starts before lifting ends the script and leaves the gesture to
            // horizontal handling.
            if (actor.isHorizontalDragged && !isPicked) {
                finish()
                return
            }
            val dy = e.getY2() - startPoint.y
            // Lifting starts only for a purely vertical drag whose pointer is above its start
            // point.
            if (actor.isVerticalDragged && !actor.isHorizontalDragged && dy < 0) {
                isPicked = true
            }
            if (isPicked) {
                p1.x = startPoint.x
                p1.y = startPoint.y
                p2.x = e.getX2()
                p2.y = e.getY2()

                val parent = checkNotNull(creature.parent)
                // Both pointer positions are converted into the parent's space so their difference
                // is an offset in the creature's coordinates.
                parent.globalToLocal(p1, p1)
                parent.globalToLocal(p2, p2)

                // For example, anchor (100, 300), start (50, 400) and current (70, 250) give x =
                // 120 and y = 150 before projection.
                var x = dragScreenPoint.x + (p2.x - p1.x)
                var y = dragScreenPoint.y + (p2.y - p1.y)
                val projector = creature.getProjector()
                if (projector != null) {
                    // With a projector, the screen offsets are converted to world units at the
                    // creature's depth.
                    x = projector.scaleToReference(x, creature.worldZ)
                    y = projector.unprojectOffset(y, creature.worldZ)
                }

                // worldY is kept at or above 0, the height at which a release ends the drag
                // without a parachute.
                if (y < 0) y = 0f
                if (creature.canDragHorizontally) creature.worldX = x
                creature.worldY = y

                val arm = creature.body.getCurrentArmature()
                // The walk animation runs at double speed while lifted; doFinish puts back the
                // recorded time scale.
                checkNotNull(arm).getAnimation().setTimeScale(2f)
            }
        } else if (e.isUp()) {
            if (creature.worldY == 0f) {
                finish()
                return
            }
            // The parachute lowers the creature back to the world height recorded when the drag
            // started.
            val s = CreatureParachuteScript(creature, oldWorldPoint.y)
            s.onFinishCallbackFun = { if (!it.isCancelled) finish() }
            runSubScript(s)
        }
    }
}
