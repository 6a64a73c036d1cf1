/*
 * Checks scripts: DurationScript timing and pausing, a script driven by a Ticker's tick signal,
 * SequenceScript ordering with cancel propagation, and the curve of a default
 * KeyframeInterpolator. Only the ticker test registers a thread controller, and it unregisters in
 * a finally block so a failed assert does not leave the registration behind.
 */
package rs.lib.mp.script

import android.os.Handler
import android.os.Looper
import app.interpolation.KeyframeInterpolator
import app.time.Ticker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.Event2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScriptTest {

    @Test
    fun durationScriptFinishesOnceWhenTicksReachDurationAndIgnoresTicksWhilePaused() {
        val script = DurationScript(1000)
        var finishes = 0
        script.onFinishSignal.addListener { finishes++ }
        script.start()
        // Paused straight after start, so the following 1000 ms tick, which would otherwise finish
        // the script, is ignored.
        script.isPlay = false
        script.tick(1000)
        assertTrue(script.isRunning)
        script.isPlay = true
        // 62 * 16 = 992 ms, short of 1000.
        repeat(62) { script.tick(16) }
        assertTrue(script.isRunning)
        // The 63rd tick reaches 1008 ms, at least 1000, so the script completes and the finish
        // listener fires once.
        script.tick(16)
        assertFalse(script.isRunning)
        assertTrue(script.isComplete)
        assertEquals(1, finishes)
    }

    @Test
    fun aScriptOnATickerStepsByTheTimeBetweenTicks() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(controller, Thread.currentThread())
        try {
            val ticker = Ticker()
            val script = DurationScript(60000)
            script.ticker = ticker
            script.start()
            // Idling the main looper for five frame lengths lets the ticker deliver real ticks.
            repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Ticker.FRAME_MS)) }
            // A few frames are a few milliseconds, nowhere near a minute.
            assertTrue(script.isRunning)
            // Each tick is counted once: four frames' duration runs on after three ticks.
            val frames = DurationScript(4 * Ticker.FRAME_MS)
            frames.ticker = ticker
            frames.start()
            // Each tick now reports one frame's time.
            ticker.time = Ticker.FRAME_MS
            // Three dispatches add three frames, one short of the four-frame duration.
            repeat(3) { ticker.tickSignal.dispatch(Event2("tick")) }
            assertTrue(frames.isRunning)
            // The fourth dispatch reaches four frames and ends the script.
            ticker.tickSignal.dispatch(Event2("tick"))
            assertFalse(frames.isRunning)
            ticker.dispose()
        } finally {
            ThreadControllers.unregister(Thread.currentThread())
        }
    }

    @Test
    fun sequenceRunsChildrenInOrderAndCancelledChildCancelsSequence() {
        val first = DurationScript(10)
        val second = DurationScript(10)
        val sequence = SequenceScript()
        sequence.appendScript(first)
        sequence.appendScript(second)
        sequence.start()
        assertTrue(first.isRunning)
        // The second child is not started while the first one runs.
        assertFalse(second.isStarted)
        // Finishing the first child starts the second.
        first.tick(10)
        assertTrue(second.isRunning)
        // Cancelling a child cancels the whole sequence rather than moving past that child.
        second.cancel()
        assertFalse(sequence.isRunning)
        assertTrue(sequence.isCancelled)
    }

    @Test
    fun interpolatorIsLinearBetweenKeysAndHeldBeyondThem() {
        val interpolator = KeyframeInterpolator()
        // Below the first key its value, 0.3, is held; between keys the value is linear, checked
        // here at 0.5; above the last key 1 is held.
        assertEquals(0.3f, interpolator[-1f], 1e-6f)
        assertEquals(0.675f, interpolator[0.5f], 1e-6f)
        assertEquals(1f, interpolator[2f], 1e-6f)
    }
}
