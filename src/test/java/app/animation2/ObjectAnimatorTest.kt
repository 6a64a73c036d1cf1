/*
 * Checks that an ObjectAnimator built from one end value starts at the target's current value and
 * then follows the default easing as it is seeked. A local Property reads and writes the target's
 * field, and a TimedCallbackDispatcher that runs each posted lambda or runnable at once is made
 * for the test and disposed at its end.
 */
package app.animation2

import app.core.Action2
import app.dispatch.TimedCallbackDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectAnimatorTest {
    private class Target(var value: Float)

    private val valueProperty = object : Property<Target, Float>("value") {
        override fun get(target: Target): Float = target.value

        override fun set(target: Target, value: Float) {
            target.value = value
        }
    }

    @Test
    fun oneValueAnimationRunsFromTheTargetsValueAlongTheDefaultCurve() {
        // Runs each posted lambda or runnable on the spot instead of queuing it.
        val thread = object : TimedCallbackDispatcher() {
            override fun postLambda(lambda: () -> Unit) = lambda()
            override fun postRunnable(runnable: Action2) = runnable.run()
        }
        val target = Target(20f)
        val animator = ObjectAnimator.FACTORY.ofFloat(target, valueProperty, 100f)
        animator.start()
        // start alone sets the target to its own starting value, 20.
        assertEquals(20f, target.value, 1e-3f)

        animator.seek(75)
        // a quarter of the 300 ms default duration, eased: 20 + 80 * 0.146
        assertEquals(31.72f, target.value, 0.05f)
        // Seeking to the full 300 ms lands on the end value.
        animator.seek(300)
        assertEquals(100f, target.value, 1e-3f)
        thread.dispose()
    }
}
