/*
 * Drives a swipe controller attached to a bare display object with synthetic down, move and up
 * gestures, then checks which page it settles on. drag() sends the three motion events and then
 * idles the main looper for a second, so work the release posts runs before the asserts. That work
 * is the reason setUp installs the main thread controller. There are three pages of width 100, so
 * page n rests at scrollX -100n.
 */
package rs.lib.mp.gl.ui

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import input.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SwipeControllerTest {
    @Before
    fun setUp() {
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
    }

    private fun drag(target: DisplayObject, fromX: Float, toX: Float) {
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            // Every event is at y 10 and time 0; only x varies.
            target.motion(MotionInputEvent(MotionEvent.obtain(0L, 0L, action, x, 10f, 0), 0L))
        }
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
    }

    @Test
    fun swipePastTheThresholdMovesOnePageAndAShortOneSnapsBack() {
        val target = DisplayObject()
        val controller = SwipeController()
        controller.snapMode = 1
        controller.viewportWidth = 100f
        controller.setPageCount(3)
        controller.attach(target)

        // A 15-pixel drag to the left is too short, so the controller stays on page 0 at scrollX
        // 0.
        drag(target, 200f, 185f)
        assertEquals(0, controller.index)
        assertEquals(0f, controller.scrollX, 0.01f)

        // A 40-pixel drag to the left moves one page, to index 1 at scrollX -100.
        drag(target, 200f, 160f)
        assertEquals(1, controller.index)
        assertEquals(-100f, controller.scrollX, 0.01f)

        // A 40-pixel drag to the right from page 1 returns to page 0.
        drag(target, 100f, 140f)
        assertEquals(0, controller.index)
        assertEquals(0f, controller.scrollX, 0.01f)
    }
}
