/*
 * Checks how Signal handles its listener list when it changes in the middle of a dispatch. A
 * listener removed during a dispatch is not called later in it, and a listener added during one
 * first hears the next dispatch. An addOnce listener is dropped after its call, and the same
 * function added twice is kept once. A nested dispatch runs every current listener before the
 * outer dispatch resumes.
 */
package rs.lib.mp.event

import app.holder.DeferredQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalTest {

    @Test
    fun listenerRemovedDuringDispatchIsSkippedAndGone() {
        val signal = Signal<String>()
        val calls = ArrayList<String>()
        val second = EventListener<String> { calls.add("second:$it") }
        signal.add { v: String -> calls.add("first:$v"); signal.remove(second) }
        signal.add(second)
        signal.dispatch("a")
        signal.dispatch("b")
        assertEquals(listOf("first:a", "first:b"), calls)
    }

    @Test
    fun listenerRemovedAfterANestedDispatchIsRemovedOnceTheOuterEnds() {
        val signal = Signal<String>()
        val calls = ArrayList<String>()
        val a = EventListener<String> { calls.add("a$it"); if (it == "1") signal.dispatch("2") }
        signal.add(a)
        signal.add(EventListener { calls.add("b$it"); if (it == "1") signal.remove(a) })
        signal.add(EventListener { calls.add("c$it") })
        signal.dispatch("1")
        signal.dispatch("3")
        // The nested "2" runs a, b and c in full before b1. Then b1 removes a, so the later "3"
        // reaches only b and c.
        assertEquals(listOf("a1", "a2", "b2", "c2", "b1", "c1", "b3", "c3"), calls)
    }

    @Test
    fun onceListenerAndListenerAddedDuringDispatch() {
        val signal = Signal<Int>()
        val calls = ArrayList<String>()
        val late = EventListener<Int> { calls.add("late$it") }
        signal.addOnce(EventListener { calls.add("once$it"); signal.add(late) })
        signal.dispatch(1)
        signal.dispatch(2)
        // The once listener hears only 1. late, added while 1 was being dispatched, first hears 2.
        assertEquals(listOf("once1", "late2"), calls)
    }

    @Test
    fun functionAddedTwiceIsCalledOnceAndRemovedByTheSameLambda() {
        val signal = Signal<Int>()
        var count = 0
        val f: (Int) -> Unit = { count += it }
        signal.add(f)
        // The second add of the same function is ignored, so dispatch(1) adds 1 once. remove(f)
        // with that same reference then keeps dispatch(5) from adding 5.
        signal.add(f)
        signal.dispatch(1)
        signal.remove(f)
        signal.dispatch(5)
        assertEquals(1, count)
    }

    @Test
    fun clearedQueueLosesItsListeners() {
        val queue = DeferredQueue<Int>()
        val got = ArrayList<Int>()
        queue.add(EventListener { got.add(it) })
        queue.clear()
        queue.enqueue(2)
        // The listener added before clear is never called for the value enqueued after it.
        assertTrue(got.isEmpty())
    }
}
