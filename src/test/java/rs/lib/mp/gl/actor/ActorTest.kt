/*
 * Checks an actor's depth projection between world and screen coordinates, a scroll action
 * advanced by ticks, and tap and drag recognition from raw input events. Before each test the
 * current thread is registered with a main-looper handler controller, which is also made the main
 * controller. After each test the registration is removed so that it does not carry over between
 * tests. projector() builds the DepthScaler, with reference depth 2 and horizon 10, that the
 * projection test depends on.
 */
package rs.lib.mp.gl.actor

import android.os.Handler
import android.os.Looper
import app.buffer.DepthScaler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class ActorTest {
    @Before
    fun registerThread() {
        // A single controller serves both as this thread's registration and as the main
        // controller.
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(controller, Thread.currentThread())
        ThreadControllers.mainThreadController = controller
    }

    @After
    fun unregisterThread() {
        ThreadControllers.unregister(Thread.currentThread())
    }

    /** reference depth 2, horizon at 10. */
    private fun projector() = DepthScaler().apply {
        setReference(2f)
        setLimit(10f)
    }

    @Test
    fun worldPositionIsProjectedByDepthAndBack() {
        val actor = Actor(DisplayObjectContainer())
        actor.projector = projector()
        // With z-order updates enabled, pseudoZ is asserted below to follow worldZ at 4.
        actor.setZOrderUpdateEnabled(true)
        actor.worldZ = 4f
        actor.worldX = 10f
        actor.worldY = 0f

        // Twice the reference depth: half the size, x halved, ground halfway to the horizon.
        assertEquals(5f, actor.screenX)
        assertEquals(5f, actor.screenY)
        // zScale is the reference depth over the actor's depth: 2 / 4 = 0.5.
        assertEquals(0.5f, actor.zScale)
        // scaleX is zScale times the direction sign, which is +1 here.
        assertEquals(0.5f, actor.scaleX)
        assertEquals(4f, actor.pseudoZ)

        // setScreenX inverts the projection: 8 / 0.5 = 16 world units.
        actor.setScreenX(8f)
        assertEquals(16f, actor.worldX)

        actor.direction = Actor.DIRECTION_LEFT
        assertEquals(-1, actor.directionSign)
        // Facing left flips only the sign of scaleX; scaleY stays at zScale, 0.5.
        assertEquals(-0.5f, actor.scaleX)
        assertEquals(0.5f, actor.scaleY)
    }

    @Test
    fun scrollActionMovesTheActorToTheEndOfItsSectionAndFinishes() {
        val actor = Actor(DisplayObjectContainer())
        // Half of this width, 10, is how far the actor ends up beyond the section's end.
        actor.width = 20f
        actor.vx = 50f
        // Play must be on for ticks to move the actor; the last part of the test shows a paused
        // actor staying put.
        actor.setPlay(true)
        val action = ScrollAction(actor)
        action.length = 100f
        actor.runScript(action)

        // 1000 ms at vx 50 moves 50 units, so vx is in units per second.
        actor.tick(1000)
        assertEquals(50f, actor.worldX)
        assertTrue(action.isRunning)
        // Past the section's end, the actor stops half its width beyond it.
        actor.tick(2000)
        // Another 2000 ms would reach 150, but the position is held at length 100 plus half the
        // width, 10, which gives 110.
        assertEquals(110f, actor.worldX)
        assertFalse(action.isRunning)

        actor.setPlay(false)
        actor.vx = -50f
        val back = ScrollAction(actor)
        // The second script is started while play is off.
        actor.runScript(back)
        actor.tick(1000)
        assertEquals("a paused actor's script does not move", 110f, actor.worldX)
    }

    /**
     * A single-pointer event that reports its x and y for pointer 0, with a timestamp of 0.
     */
    private class Motion(type: Int, x: Float, y: Float) : InputEvent(type, x, y, 0L) {
        override fun findPointerIndex(i: Int) = 0
        override fun getPointerCount() = 1
        override fun getActionIndex() = 0
        override fun getPointerX(i: Int) = x
        override fun getPointerY(i: Int) = y
        override fun getToolType(i: Int) = 0
    }

    @Test
    fun aPressLetGoInPlaceIsATapAndADragIsNot() {
        var taps = 0
        val actor = object : Actor(DisplayObjectContainer()) {
            override fun doTap(e: InputEvent) {
                taps++
            }
        }
        actor.motion(Motion(InputEvent.TYPE_DOWN, 10f, 10f))
        assertTrue(actor.isPressed)
        // A move of 1 pixel between press and release still counts as a tap.
        actor.motion(Motion(InputEvent.TYPE_UP, 11f, 10f))
        assertEquals(1, taps)
        assertFalse(actor.isPressed)

        actor.motion(Motion(InputEvent.TYPE_DOWN, 10f, 10f))
        // The touch dispatcher marks a move past the drag threshold sideways as handled.
        actor.motion(Motion(InputEvent.TYPE_MOVE, 60f, 10f).apply { setHandled(true) })
        // The handled sideways move marks the actor as dragged horizontally only.
        assertTrue(actor.isHorizontalDragged)
        assertFalse(actor.isVerticalDragged)
        actor.motion(Motion(InputEvent.TYPE_UP, 60f, 10f))
        // A release that ends a drag adds no tap, so the count stays at 1.
        assertEquals(1, taps)
    }
}
