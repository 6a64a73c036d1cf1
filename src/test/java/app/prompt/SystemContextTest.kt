/*
 * Initializes the system context with the application. It checks that the task runner is the
 * background thread, that the calling thread counts as current and that the application is held. A
 * second initialize must leave the first instance in place.
 */
package app.prompt

import app.core.AppHolder
import app.core.TimeUtils
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemContextTest {

    @Test
    fun initializeMakesTheCallingThreadTheMainControllerOnce() {
        val application = RuntimeEnvironment.getApplication()
        SystemContext.initialize(application)
        val context = SystemContext.getInstance()
        assertSame(context.taskRunner, TimeUtils.getBackgroundThread())
        assertTrue(context.isCurrentThread())
        assertSame(application, AppHolder.application)
        SystemContext.initialize(application)
        assertSame(context, SystemContext.getInstance())
    }
}
