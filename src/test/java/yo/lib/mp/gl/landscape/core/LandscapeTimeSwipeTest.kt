package yo.lib.mp.gl.landscape.core

import android.view.MotionEvent
import input.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sky.LandscapeTestHost

/**
 * The time swipe that the first tutorial teaches: a sideways drag over the landscape moves its
 * moment at 24 hours per landscape width (rightwards is later) and is reported as one gesture;
 * dragging back before now makes the moment live again.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeTimeSwipeTest {
    private fun touch(host: LandscapeHost, action: Int, x: Float, y: Float) {
        host.motion(MotionInputEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0), 0L))
    }

    @Test
    fun sidewaysDragMovesTheMomentAndBackBeforeNowGoesLive() {
        val t = LandscapeTestHost()
        try {
            val host = t.host
            val moment = host.context.moment
            var starts = 0
            var ends = 0
            host.touchController.onGestureStart.add { starts++ }
            host.touchController.onGestureEnd.add { ends++ }
            val startMs = moment.getLocalTimeMs()

            touch(host, MotionEvent.ACTION_DOWN, 100f, 100f)
            touch(host, MotionEvent.ACTION_MOVE, 150f, 102f)
            touch(host, MotionEvent.ACTION_MOVE, 300f, 102f)
            // 200 px of an 800 px landscape: 6 hours later (the live clock runs on meanwhile)
            assertEquals((startMs + 6 * 3600000L).toDouble(), moment.getLocalTimeMs().toDouble(), 1000.0)
            assertFalse(moment.isLive())

            touch(host, MotionEvent.ACTION_MOVE, 20f, 102f)
            touch(host, MotionEvent.ACTION_UP, 20f, 102f)
            assertTrue(moment.isLive())
            assertEquals(1, starts)
            assertEquals(1, ends)
        } finally {
            t.dispose()
        }
    }
}
