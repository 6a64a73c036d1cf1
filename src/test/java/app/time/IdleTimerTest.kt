/*
 * Runs IdleTimer on Robolectric's main looper, advancing the clock by hand so that tick counts can
 * be checked at exact times. Each test gets a new main-thread controller over that looper, which
 * gives the timer its handler.
 */
package app.time

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class IdleTimerTest {
    @Before
    fun setUp() {
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
    }

    @Test
    fun ticksEveryDelayAndStopsAfterItsRepeatCount() {
        // The delay is 1000 ms and the repeat count is 2, so ticks fall at 1000 and 2000 ms, and
        // then the timer stops.
        val timer = IdleTimer(1000L, 2)
        var ticks = 0
        timer.onTick.add(EventListener<Event> { ticks++ })
        timer.start()
        // 999 ms is one short of the delay, so there is no tick yet; the following 1 ms reaches
        // 1000.
        ShadowLooper.idleMainLooper(999, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(0, ticks)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(1, ticks)
        // 5000 ms more would allow five more ticks, but the repeat count stops the timer after the
        // second.
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(2, ticks)
        assertFalse(timer.isRunning())
    }

    @Test
    fun stoppedTimerDoesNotTick() {
        // With no repeat count given, stopping before any time passes must cancel the pending
        // tick.
        val timer = IdleTimer(1000L)
        var ticks = 0
        timer.onTick.add(EventListener<Event> { ticks++ })
        timer.start()
        assertTrue(timer.isRunning())
        timer.stop()
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(0, ticks)
    }
}
