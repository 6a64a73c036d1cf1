/*
 * Tests the task framework's lifecycle under Robolectric: single tasks, groups that run children
 * one after another or together, a timeout wrapper, a task built on a thread controller, and
 * watcher groups. Each test drives `StepTask` children by hand through `finishNow`, `fail`,
 * `cancel` and `progress`, then checks the state flags, errors and signals. The shared `log`
 * records hook calls and signals, so the ordering assertions compare plain string lists. `setUp`
 * must run first so that timed and threaded tasks post to the main looper, which the tests then
 * drain with `ShadowLooper`.
 */
package rs.lib.mp.task

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import app.core.CrashReporter
import app.core.CrashReportingService
import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; both
     * `StepTask` and `signals` append to it.
     */
    private val log = ArrayList<String>()

    /**
     * Inner class so its hooks can write to the test's `log`. `doStart` records the start but
     * never finishes the task, so the test decides when and how it ends.
     */
    private inner class StepTask(val tag: String) : Task2() {
        // Counts `doCancel` calls; the cancel tests expect exactly one, even when the cancel comes
        // through a group.
        var cancelCalls = 0
        override fun doStart() {
            log.add("start $tag")
        }

        override fun doCancel() {
            cancelCalls++
        }

        override fun doRetry(retry: Boolean) {
            log.add("retry $tag")
        }

        // Expose the protected finish paths so the test can end the task at a chosen point.
        fun finishNow() = done()
        fun fail() = errorFinish(RsError("error", "failed $tag"))
    }

    @Before
    fun setUp() {
        // `TimeoutTask` and `ThreadedTask` post their work through this controller; on the main
        // looper, `ShadowLooper.idleMainLooper` runs that work and advances its delays.
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
    }

    /**
     * The expected `START`/`FINISH` lines assume the task prints as the `name` the test sets, e.g.
     * "START a" for `name = "a"`.
     */
    private fun signals(task: Task2) {
        task.onStartSignal.add(EventListener<Event2> { log.add("START " + (it as TaskEvent).task) })
        task.onFinishSignal.add(EventListener<Event2> { log.add("FINISH " + (it as TaskEvent).task) })
    }

    @Test
    fun startThenFinish() {
        val task = StepTask("a").apply { name = "a" }
        signals(task)
        task.start()
        assertTrue(task.isRunning)
        task.finishNow()
        // The `doStart` hook's line comes before the `START` signal, and `FINISH` is the last
        // entry.
        assertEquals(listOf("start a", "START a", "FINISH a"), log)
        assertTrue(task.isSuccess())
        assertFalse(task.isRunning)
    }

    @Test
    fun errorFinishesWithTheError() {
        val task = StepTask("a")
        task.start()
        task.fail()
        assertTrue(task.isFinished)
        assertEquals("error", task.error!!.getId())
        assertFalse(task.isSuccess())
    }

    @Test
    fun cancelOfRunningTaskFinishesIt() {
        val task = StepTask("a")
        var finished = false
        task.onFinishSignal.add { _: Event2 -> finished = true }
        task.start()
        task.cancel()
        assertEquals(1, task.cancelCalls)
        assertTrue(task.isCancelled && task.isFinished && finished)
        assertFalse(task.isSuccess())
    }

    @Test
    fun successiveChildrenRunInOrderAndTheGroupFinishesAfterThem() {
        val group = TaskGroup().apply { name = "g" }
        val a = StepTask("a").apply { name = "a" }
        val b = StepTask("b").apply { name = "b" }
        group.add(a, false, Task2.SUCCESSIVE)
        group.add(b, false, Task2.SUCCESSIVE)
        signals(group)
        group.start()
        // With `SUCCESSIVE`, only `a` starts with the group, and its start is logged before the
        // group's `START`; `b` waits for `a` to finish.
        assertEquals(listOf("start a", "START g"), log)
        a.finishNow()
        assertEquals("start b", log.last())
        assertTrue(group.isRunning)
        b.finishNow()
        assertEquals("FINISH g", log.last())
        assertTrue(group.isSuccess())
    }

    @Test
    fun successiveChildrenThatFinishAtOnceStartOnce() {
        val group = TaskGroup()
        // Each quick task calls `done()` inside `doStart`, so it finishes while the group is still
        // starting it.
        val quick = { tag: String -> object : Task2() { override fun doStart() { log.add("start $tag"); done() } } }
        group.add(quick("a"), false, Task2.SUCCESSIVE)
        group.add(quick("b"), false, Task2.SUCCESSIVE)
        val c = StepTask("c")
        group.add(c)
        group.start()
        // Exactly three starts: a child that finishes at once is neither started twice nor
        // skipped. `c`, added with `add`'s defaults, starts after them.
        assertEquals(listOf("start a", "start b", "start c"), log)
        c.finishNow()
        assertTrue(group.isSuccess())
    }

    @Test
    fun childErrorFailsTheGroup() {
        val group = TaskGroup()
        val a = StepTask("a")
        val b = StepTask("b")
        group.add(a)
        group.add(b)
        group.start()
        // With `add`'s defaults, both children start when the group starts.
        assertEquals(listOf("start a", "start b"), log)
        a.fail()
        assertTrue(group.isFinished)
        // The group takes the child's error object itself, not a copy or a new error.
        assertSame(a.error, group.error)
    }

    @Test
    fun retryableChildErrorReachesTheGroupWhoseRetryRestartsTheChild() {
        val group = TaskGroup()
        val a = StepTask("a").apply { userCanRetryAfterError = true }
        group.add(a)
        var groupError: TaskEvent? = null
        // Marks the error as handled and keeps the event, so its `retryCallback` can be called
        // later.
        group.onErrorSignal.add(EventListener<Event2> { groupError = (it as TaskEvent).apply { isHandled = true } })
        group.start()
        a.fail()
        assertSame(a.error, group.error)
        // Because `userCanRetryAfterError` is set, the child's error leaves both the child and the
        // group running instead of finishing them.
        assertTrue(a.isRunning && group.isRunning)
        // Retrying through the group's event reaches the child's `doRetry` hook, which logs "retry
        // a".
        groupError!!.retryCallback!!.onAction(true, true)
        assertEquals("retry a", log.last())
        a.finishNow()
        assertTrue(group.isSuccess())
    }

    @Test
    fun groupProgressIsTheSumOfItsUnfinishedChildren() {
        val group = TaskGroup()
        val a = StepTask("a")
        val b = StepTask("b")
        group.add(a)
        group.add(b)
        group.start()
        a.progress(1, 4)
        b.progress(2, 4)
        // Units and totals add up across children: 1 + 2 = 3 done units out of 4 + 4 = 8.
        assertEquals(listOf(3, 8), listOf(group.units, group.totalUnits))
    }

    @Test
    fun childTakenOutByItsOwnFinishCallbackIsNotReportedMissing() {
        val reports = ArrayList<Throwable>()
        // Collects every exception the crash reporter records, so the final assertion can require
        // that none was reported.
        CrashReporter.install(object : CrashReportingService {
            override fun log(message: String) {}
            override fun recordException(exception: Throwable) { reports.add(exception) }
            override fun setBoolKey(key: String, value: Boolean) {}
            override fun setFloatKey(key: String, value: Float) {}
            override fun setIntKey(key: String, value: Int) {}
            override fun setLongKey(key: String, value: Long) {}
            override fun setStringKey(key: String, value: String?) {}
        })
        val group = TaskGroup()
        val a = StepTask("a")
        group.add(a)
        // The finish callback removes the child from the group while that same finish is being
        // handled.
        a.onFinishCallback = Task2.TaskFinishCallback { group.removeChild(a) }
        group.start()
        a.finishNow()
        assertTrue(group.isSuccess() && reports.isEmpty())
    }

    @Test
    fun cancelOfGroupCancelsRunningChildren() {
        val group = TaskGroup()
        val a = StepTask("a")
        group.add(a)
        group.start()
        group.cancel()
        assertTrue(a.cancelCalls == 1 && a.isCancelled)
        assertTrue(group.isCancelled && group.isFinished)
    }

    @Test
    fun timeoutFailsTheWaitButNotWhenTheTaskFinishesFirst() {
        val slow = StepTask("slow")
        val wait = TimeoutTask(1000, slow)
        wait.start()
        // Advancing the looper by the full 1000 ms fires the timeout. The wait fails with the id
        // "timeout", while `slow` itself is left running.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertTrue(wait.isTimeout && wait.isFinished)
        assertEquals("timeout", wait.error!!.getId())
        assertTrue(slow.isRunning)

        val quick = StepTask("quick")
        val wait2 = TimeoutTask(1000, quick)
        wait2.start()
        quick.finishNow()
        // `quick` finished before the deadline, so running the looper well past 1000 ms must not
        // turn the success into a timeout.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(wait2.isSuccess() && !wait2.isTimeout)
    }

    @Test
    fun threadedTaskBuildsOnItsThreadAndTakesTheTasksError() {
        var built: StepTask? = null
        val controller = ThreadControllers.mainThreadController
        // The builder runs on the controller's thread; here that is the main looper, so nothing is
        // built until the looper is idled.
        val task = ThreadedTask(controller, TaskBuilder { StepTask("built").also { built = it } })
        task.start()
        ShadowLooper.idleMainLooper()
        assertTrue(built!!.isRunning)
        built!!.fail()
        // The built task's failure reaches the outer task only after another looper pass, so it
        // still reports running here.
        assertTrue(task.isRunning)
        ShadowLooper.idleMainLooper()
        assertSame(built!!.error, task.error)
        assertTrue(task.isFinished)
    }

    @Test
    fun watcherWaitsForRunningTasksWithoutStartingThem() {
        // A watcher only waits for tasks: adding an already running task does not start it again,
        // so only one "start a" is logged.
        val watcher = TaskGroup().apply { isWatcher = true }
        val a = StepTask("a")
        a.start()
        watcher.add(a)
        assertTrue(watcher.isRunning)
        assertEquals(listOf("start a"), log)
        a.finishNow()
        assertTrue(watcher.isSuccess())
        val b = StepTask("b")
        b.start()
        watcher.add(b)
        // After the watcher has finished successfully, adding another running task puts it back
        // into the running state.
        assertTrue(watcher.isRunning)
    }

    @Test
    fun removingTheLastUnfinishedChildFinishesTheGroup() {
        val group = TaskGroup()
        val a = StepTask("a")
        val b = StepTask("b")
        group.add(a)
        group.add(b)
        group.start()
        a.finishNow()
        // `b` is the last unfinished child; removing it finishes the group with success, even
        // though `b` never finished.
        group.remove(b)
        assertTrue(group.isSuccess())
    }
}
