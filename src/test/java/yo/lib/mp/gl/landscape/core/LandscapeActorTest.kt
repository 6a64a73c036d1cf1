/*
 * Builds a landscape test host, puts a LandscapeActor into the landscape view's content and
 * toggles the host's play state. After each toggle it idles the host before reading the actor's
 * isPlay. The finally block disposes the host even when an assertion fails.
 */
package yo.lib.mp.gl.landscape.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.LandscapeTestHost

/**
 * An actor on a landscape's stage plays while the landscape plays and stops while it is paused.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeActorTest {
    @Test
    fun anActorPlaysOnlyWhileItsLandscapePlays() {
        val t = LandscapeTestHost()
        try {
            val view = t.host.landscape.getLandscapeView()
            val actor = LandscapeActor(view, null)
            (view.content as DisplayObjectContainer).addChild(actor)
            t.host.setPlay(true)
            // Lets the play change reach the actor before isPlay is read.
            t.idle()
            assertTrue(actor.isPlay)
            t.host.setPlay(false)
            t.idle()
            assertFalse(actor.isPlay)
        } finally {
            t.dispose()
        }
    }
}
