/*
 * Tests WaitScreenController on a UiTestStage. While a task it runs is unfinished, the screen
 * stays visible at full alpha. After the task is done, the screen fades out and finishSignal fires
 * once. Starting a new task during the fade brings alpha back to 1 and holds the signal back. The
 * loops advance both the real clock and the main looper's clock in 20 ms steps.
 */
package waitscreen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import yo.lib.gl.ui.UiTestStage

/**
 * The wait screen covers the landscape while a task runs and fades out once every task has
 * finished, telling its controller's listeners the session is over.
 */
@RunWith(RobolectricTestRunner::class)
class WaitScreenControllerTest {
    private val stage = UiTestStage.create()

    /**
     * doStart does nothing, so the task keeps running until the test calls done().
     */
    private class OpenTask : Task2() {
        override fun doStart() {}
    }

    @After
    fun tearDown() = UiTestStage.release(stage)

    @Test
    fun coversTheLandscapeWhileATaskRunsAndFadesOutAfterIt() {
        val controller = WaitScreenController(stage.renderer)
        val screen = controller.screen
        stage.addChild(screen)
        var finished = 0
        controller.finishSignal.addListener(EventListener<Any?> { finished++ })
        val task = OpenTask()

        controller.runTask(task, true)
        // This runs the work posted by runTask before the state is checked.
        UiTestStage.idle()
        assertTrue(task.isRunning)
        assertTrue(controller.isRunning)
        assertTrue(screen.isVisible)
        assertEquals(1f, screen.alpha)

        task.done()
        var waited = 0
        // The loop gives the fade at most 3000 ms (150 rounds of 20 ms). If it times out, the
        // assertions below fail.
        while (screen.isVisible && waited < 3000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            waited += 20
        }
        assertFalse(screen.isVisible)
        assertFalse(controller.isRunning)
        assertEquals(1, finished)
        controller.dispose()
    }

    @Test
    fun aTaskRunDuringTheFadeOutKeepsTheScreenUp() {
        val controller = WaitScreenController(stage.renderer)
        val screen = controller.screen
        stage.addChild(screen)
        var finished = 0
        controller.finishSignal.addListener(EventListener<Any?> { finished++ })
        val first = OpenTask()
        controller.runTask(first, true)
        UiTestStage.idle()
        first.done()
        var waited = 0
        // The loop waits only until the fade has begun, with alpha below 1 while the screen is
        // still visible.
        while (screen.alpha == 1f && waited < 3000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            waited += 20
        }
        assertTrue(screen.isVisible && screen.alpha < 1f)

        val second = OpenTask()
        controller.runTask(second, true)
        // Thirty rounds of 20 ms (600 ms) give the controller time to react to the second task.
        repeat(30) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(second.isRunning)
        assertTrue(screen.isVisible)
        assertEquals(1f, screen.alpha)
        assertTrue(controller.isRunning)
        // The first task's end fires no finish, because the second task takes over the session.
        assertEquals(0, finished)
        controller.dispose()
    }
}
