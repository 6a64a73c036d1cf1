package yo.lib.gl.stage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import app.core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.pumpUntil

/**
 * The app's GL surface view in an activity: where no EGL display can be had (here), its renderer
 * still gets the surface, sized as the view, runs the events queued for the GL thread there and
 * draws the stage's frames.
 */
@RunWith(RobolectricTestRunner::class)
class YoGLSurfaceViewTest {
    @Test
    fun surfaceIsMadeAndFramesDrawnWithoutGl() {
        // The host's start gives the app its application and main thread controller.
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = object : YoGLSurfaceView(activity) {
            override fun doGlSurfaceCreated() {}
        }
        var frames = 0
        view.renderer.onFrame.addFunction { frames++ }
        activity.setContentView(FrameLayout(activity).apply {
            addView(view, ViewGroup.LayoutParams(320, 480))
        })
        pumpUntil { view.isSurfaceCreated && frames > 0 }
        assertEquals(320, view.renderer.stage.width)
        assertEquals(480, view.renderer.stage.height)

        var onGlThread = false
        view.threadController.post { onGlThread = runCatching { view.renderer.checkGlThread("test") }.isSuccess }
        pumpUntil { onGlThread }

        assertTrue(view.renderer.isAlive())
        // Taken out of its window, the view's GL thread ends.
        (view.parent as ViewGroup).removeView(view)
    }
}
