/*
 * Builds a Window whose lifecycle hooks all do nothing, gives it a GlView over a UiTestStage,
 * resumes it and hands it to a GuideController. Idle time comes from advancing the Robolectric
 * main looper, and a touch enters through the stage's handleTouchEvent. The second half starts
 * another guide on the same host and watches the first guide's onFinish to see it cancelled.
 */
package app.guides

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import app.startup.GuideController
import app.startup.StartupBase
import app.tutorial.Tutorial
import input.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.loadModel
import view.GlView
import yo.lib.gl.ui.UiTestStage
import java.time.Duration

/**
 * A guide launches once the window has had five seconds without a touch (a touch starts the wait
 * again), and the guide host runs one guide at a time: starting the next guide cancels the
 * current one, which reports its end.
 */
@RunWith(RobolectricTestRunner::class)
class GuideLaunchTest {
    /**
     * Every hook is a no-op, so resume and dispose do only what StartupBase itself does, with the
     * application as the context.
     */
    private class Window : StartupBase("test") {
        override val context: Context = RuntimeEnvironment.getApplication()
        override fun doStart() {}
        override fun doStop() {}
        override fun doPause() {}
        override fun doResume() {}
        override fun doStartContent() {}
        override fun doStopContent() {}
        override fun doAfterPreload() {}
    }

    /**
     * Counts onLaunch calls so the test can tell whether, and how often, the guide launched.
     */
    private class CountingGuide(host: GuideController) : Guide(host) {
        var launches = 0
        override fun onLaunch() {
            launches++
        }
    }

    @Test
    fun guideLaunchesAfterFiveIdleSecondsAndTheNextGuideCancelsIt() {
        loadModel()
        val window = Window()
        val stage = UiTestStage()
        // Stage and renderer point at each other before the GlView wraps the renderer; the later
        // touch goes to glView.stage.
        stage.renderer.stage = stage
        window.glView = GlView(stage.renderer)
        window.resume()
        val host = GuideController(window)
        val first = CountingGuide(host)
        host.startGuide(first)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        window.glView.stage.handleTouchEvent(MotionInputEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0), 0L), 0L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds after the touch is short of five idle seconds, so there is no launch yet,
        // although six seconds have passed since the guide started.
        assertEquals(0, first.launches)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Six seconds after the touch the wait has run out, and the guide has launched exactly
        // once.
        assertEquals(1, first.launches)

        var ended: Tutorial? = null
        // Added after the first launch, so it records only the end caused by starting the second
        // guide.
        first.onFinish.add { ended = it }
        val second = CountingGuide(host)
        // launchOnStart makes the second guide launch as it starts, without the idle wait, so it
        // has one launch with no looper time passing.
        second.launchOnStart = true
        host.startGuide(second)
        // startGuide cancels the current guide before it returns, firing onFinish with that guide.
        assertSame(first, ended)
        assertTrue(first.isCancelled)
        assertEquals(1, second.launches)
        assertSame(second, host.currentGuide)
        window.dispose()
    }
}
