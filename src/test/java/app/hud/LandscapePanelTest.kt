/*
 * Builds a LandscapeHost on a UI test stage and puts a LandscapePanel over it. A content task that
 * the test finishes by hand then moves the host's landscape from idle to loading to failed. After
 * each step the stage is idled and the panel's visibility and texts are read. The stage belongs to
 * the test instance and is released after the test.
 */
package app.hud

import app.graphics.math.SoundManager
import app.landscape.core.FontStyle
import app.observable.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsError
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.task.Task2
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The landscape panel over the landscape: hidden while nothing loads, "Loading landscape..." while
 * the landscape's content loads, and the landscape's name, the error and a Retry button once the
 * load fails.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapePanelTest {
    /**
     * Each test instance gets its own stage, which tearDown hands back to UiTestStage.
     */
    private val stage = UiTestStage.create()

    /** Content that fails the first time it runs. */
    private class ContentTask : Task2() {
        // Starting does nothing, so the task stays running until the test calls errorFinish and
        // the panel can be seen in its loading state.
        override fun doStart() {}
    }

    @After
    fun tearDown() = UiTestStage.release(stage)

    @Test
    fun showsTheLoadingAndThenTheFailedLandscapeWithARetryButton() {
        // The renderer has to point back at the stage for the host and panel to render on it.
        stage.renderer.stage = stage
        val styles = stage.uiManager.styleRegistry!!
        styles.smallFontStyle = FontStyle()
        // Every Button2 styled "yo-transparent-button" gets the registry's small font through this
        // initializer, which the panel's Retry button needs before it can show its text.
        styles.addInitializer(object : UiStyleRegistry.Initializer() {
            override fun initialize(control: UiControl) {
                (control as Button2).fontStyle = styles.smallFontStyle
            }
        }, Button2::class, "yo-transparent-button")
        val momentModel = MomentModel(Location(LocationManager(), "test"), "test")
        // The host gets a full landscape context of renderer, moment and sounds, so its landscape
        // can take content tasks.
        val host = LandscapeHost(LandscapeContext(stage.renderer, momentModel, SoundManager("sounds")))
        stage.addChild(host)
        val panel = LandscapePanel(host)
        stage.addChild(panel)
        // With no content task, the panel stays hidden.
        assertFalse(panel.isVisible)

        val task = ContentTask()
        host.landscape.addContentTask(task)
        task.start()
        // Idling lets the panel react to the task start before its texts are read.
        UiTestStage.idle()
        assertTrue(panel.isVisible)
        assertEquals(listOf("Loading landscape..."), UiTestStage.texts(panel))

        task.errorFinish(RsError("load", "No connection"))
        UiTestStage.idle()
        assertTrue(panel.isVisible)
        // The error text names the host's landscape, "Sky" here, and puts the error message on the
        // next line.
        assertEquals(listOf("Landscape \"Sky\"\nNo connection", "Retry"), UiTestStage.texts(panel))
    }
}
