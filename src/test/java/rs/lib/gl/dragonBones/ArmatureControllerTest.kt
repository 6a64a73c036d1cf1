/*
 * Tests ArmatureController against a DisplayObjectContainer. Selecting a name builds that armature
 * through armatureFactory on first use and keeps it. The container then holds only the selected
 * armature's display. The animation name and time scale set on the controller carry over to
 * whichever armature is selected. startAnimation plays the current armature, and a switch while
 * playing stops the old armature and starts the new one.
 */
package rs.lib.gl.dragonBones

import android.os.Handler
import android.os.Looper
import dragonBones.ArmatureFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class ArmatureControllerTest {
    @Before
    fun registerThread() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        // The controller is bound to the test's own thread here, and unregisterThread releases
        // that same thread after each test.
        ThreadControllers.register(controller, Thread.currentThread())
        ThreadControllers.mainThreadController = controller
    }

    @After
    fun unregisterThread() {
        ThreadControllers.unregister(Thread.currentThread())
    }

    @Test
    fun onlyTheSelectedArmatureIsShownAndItFollowsTheRunningAnimation() {
        val display = DisplayObjectContainer()
        val controller = controllerOf(display)
        controller.setAnimationName("walk")
        controller.setTimeScale(2f)

        val front = controller.selectArmature("Front")!!
        assertEquals(listOf(front.display), display.children)
        // The animation name is set, yet nothing plays until startAnimation is called.
        assertFalse(front.animation.isPlaying())
        assertEquals(2f, front.animation.timeScale)

        controller.startAnimation()
        assertTrue(front.animation.isPlaying())
        assertEquals("walk", front.animation.state!!.name)

        // Switching while running stops the old armature and plays the new one in its place.
        val profile = controller.selectArmature("Profile")!!
        assertEquals(listOf(profile.display), display.children)
        assertFalse(front.animation.isPlaying())
        assertTrue(profile.animation.isPlaying())
        // An armature is built once and kept.
        controller.selectArmature("Front")
        // The identity check shows that reselecting returns the kept object rather than a newly
        // built one.
        assertTrue(controller.getCurrentArmature() === front)
    }

    @Test
    fun anArmatureDeselectedWhileStoppedIsShownAgainWhenSelectedAgain() {
        val display = DisplayObjectContainer()
        val controller = controllerOf(display)
        val front = controller.selectArmature("Front")!!
        // Selecting null empties the container, but the Front armature stays kept, so the next
        // selection shows the same display again.
        controller.selectArmature(null)
        assertEquals(emptyList<Any>(), display.children)
        controller.selectArmature("Front")
        assertEquals(listOf(front.display), display.children)
    }

    /**
     * The factory is set in the subclass's init, so it is in place before the first selectArmature
     * call.
     */
    private fun controllerOf(display: DisplayObjectContainer) = object : ArmatureController(display) {
        init {
            armatureFactory = ArmatureFactory()
        }
    }
}
