package yo.lib.mp.gl.landscape.core

import android.view.MotionEvent
import input.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sky.LandscapeTestHost

/**
 * The landscape host's double tap (the HUD's debug prompts listen to it): two taps close together
 * count once; a tap followed by a vertical swipe, or a second tap far away, does not.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeDoubleTapTest {
    private fun touch(host: LandscapeHost, action: Int, x: Float, y: Float) {
        host.motion(MotionInputEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0), 0L))
    }

    private fun tap(host: LandscapeHost, x: Float, y: Float) {
        touch(host, MotionEvent.ACTION_DOWN, x, y)
        touch(host, MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun twoNearTapsAreOneDoubleTapButASwipeOrAFarTapIsNot() {
        val t = LandscapeTestHost()
        try {
            val host = t.host
            var count = 0
            host.onDoubleTap.addFunction { count++ }

            tap(host, 100f, 100f)
            tap(host, 102f, 101f)
            assertEquals(1, count)

            tap(host, 100f, 100f)
            touch(host, MotionEvent.ACTION_DOWN, 100f, 100f)
            touch(host, MotionEvent.ACTION_MOVE, 100f, 300f)
            touch(host, MotionEvent.ACTION_UP, 100f, 300f)
            assertEquals(1, count)

            tap(host, 100f, 100f)
            tap(host, 600f, 500f)
            assertEquals(1, count)
        } finally {
            t.dispose()
        }
    }
}
