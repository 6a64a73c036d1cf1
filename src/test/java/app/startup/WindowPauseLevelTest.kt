/*
 * Drives a bare StartupBase subclass through native-window open and close notifications and reads
 * its pause level back after each one. The glThreadController is pointed at the main-thread
 * controller first, and every notification is followed by idling the main looper before the
 * asserts run.
 */
package app.startup

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

/**
 * A native window (a dialog, a screen) over the landscape pauses it while open: the window's
 * pause level goes up when one opens and back down when it closes, and a close without an open
 * is clamped.
 */
@RunWith(RobolectricTestRunner::class)
class WindowPauseLevelTest {
    /**
     * Every lifecycle hook is empty, so only the base class's native-window counting acts; level
     * exposes pauseLevel to the asserts.
     */
    private class Window : StartupBase("test") {
        override val context: Context = RuntimeEnvironment.getApplication()
        val level get() = pauseLevel
        override fun doStart() {}
        override fun doStop() {}
        override fun doPause() {}
        override fun doResume() {}
        override fun doStartContent() {}
        override fun doStopContent() {}
        override fun doAfterPreload() {}
    }

    @Before
    fun setUp() {
        // The application and the main-thread controller are process-wide, so they are set afresh
        // before each test.
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
    }

    @Test
    fun nativeWindowPausesTheLandscapeWhileOpen() {
        val window = Window()
        window.glThreadController = ThreadControllers.mainThreadController
        // One open raises the level from 0 to 1 and marks a window as open.
        window.notifyNativeWindowOpen()
        ShadowLooper.idleMainLooper()
        assertTrue(window.hasOpenNativeWindows)
        assertEquals(1, window.level)

        window.notifyNativeWindowClosed()
        ShadowLooper.idleMainLooper()
        assertFalse(window.hasOpenNativeWindows)
        assertEquals(0, window.level)

        // A second close with no window open must leave the counter at 0, not take it to -1.
        window.notifyNativeWindowClosed()
        ShadowLooper.idleMainLooper()
        assertEquals(0, window.myNativeWindowCounter)
        // Disposed so the window does not outlive the test.
        window.dispose()
    }
}
