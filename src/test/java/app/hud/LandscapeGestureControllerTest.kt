package app.hud

import android.view.MotionEvent
import input.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sample.SampleLandscape
import sky.LandscapeTestHost
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The pinch over the landscape (what the HUD's "Restore view" button follows): spreading two
 * fingers to twice their distance zooms the landscape's view twice; the pinch is reported at its
 * start and end, and the view's transform before it is kept to restore.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeGestureControllerTest {
    private fun pointers(host: LandscapeHost, action: Int, count: Int, spread: Float) {
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = 400f + (i - 0.5f) * spread; y = 300f } }
        val e = MotionEvent.obtain(0L, 0L, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        host.motion(MotionInputEvent(e, 0L))
    }

    @Test
    fun spreadingTwoFingersZoomsTheViewAndReportsThePinch() {
        val t = LandscapeTestHost()
        try {
            val host = t.host
            t.open(SampleLandscape.create())
            val gestures = LandscapeGestureController(host)
            gestures.start()
            var reports = 0
            gestures.onTransformingChange.addFunction { reports++ }
            val content = checkNotNull(host.landscape.getLandscapeView().content)
            val scale = content.scale

            pointers(host, MotionEvent.ACTION_DOWN, 1, 0f)
            pointers(host, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f)
            pointers(host, MotionEvent.ACTION_MOVE, 2, 200f)
            assertTrue(gestures.isTransforming())
            assertEquals(scale * 2f, content.scale, 0.001f)

            pointers(host, MotionEvent.ACTION_UP, 1, 0f)
            assertFalse(gestures.isTransforming())
            assertEquals(2, reports)
            assertEquals(1f, checkNotNull(gestures.initialTransform).scale, 0.001f)
        } finally {
            t.dispose()
        }
    }
}
