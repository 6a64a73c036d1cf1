package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.UiFocusManager
import stubs.StartsApp
import stubs.onGlThread
import stubs.pumpUntil
import stubs.shownText
import stubs.startWorkManager
import stubs.useWeatherServer
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.tv.TvActivity
import yo.tv.TvFragment
import yo.tv.TvRootFragment

/**
 * The TV's landscape organizer, from the TV's start: the remote moves the focus to the landscape
 * button and presses it; the organizer opens (over the paused TV), back leaves the TV running its
 * landscape, and a landscape picked in the organizer shows on the TV.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television")
class TvLandscapeOrganizerTest {
    @Test
    fun landscapePickedInTheOrganizerShowsOnTheTv() {
        useWeatherServer()
        startWorkManager()
        val controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        val tv = controller.get()
        fun root() = tv.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment?
        fun window() = root()?.childFragmentManager?.findFragmentById(R.id.fragment_container)?.let { (it as TvFragment).session }
        waitUntil(60) {
            runCatching { window()!!.let { it.isPreloadFinished && it.landscapeView.screen.landscape.getInfo() != null } }.getOrDefault(false)
        }
        val window = window()!!
        val focusView = root()!!.focusView!!
        fun press(keyCode: Int) {
            focusView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            focusView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            onGlThread(window) {}
        }
        fun openOrganizer(): Pair<Intent, TvLandscapeOrganizerActivity> {
            // the remote: down to the buttons' row, then left to its first button, the landscape's
            fun focused() = onGlThread(window) { (window.landscapeView.stage!!.uiManager.focusManager as UiFocusManager).focusedControl }
            for (i in 0 until 6) if (focused()?.name != "tv-button") press(KeyEvent.KEYCODE_DPAD_DOWN)
            for (i in 0 until 4) if (focused()?.let { it !== it.requireParent().getChildAt(0) } == true) press(KeyEvent.KEYCODE_DPAD_LEFT)
            val button = focused()!!
            assertEquals("tv-button", button.name)
            assertSame(onGlThread(window) { button.requireParent().getChildAt(0) }, button)
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            pumpUntil { shadowOf(tv).peekNextStartedActivityForResult() != null }
            val request = shadowOf(tv).nextStartedActivityForResult.intent
            controller.pause().stop()
            return request to Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, Intent(request)).setup().get()
        }
        fun close(request: Intent, organizer: Activity) {
            pumpUntil { organizer.isFinishing }
            controller.restart()
            shadowOf(tv).receiveResult(request, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
            controller.resume()
        }

        // back without a pick: the TV goes on with its landscape
        var (request, organizer) = openOrganizer()
        val shown = window.landscapeView.screen.landscape.getInfo()!!.id
        organizer.onBackPressed()
        close(request, organizer)
        assertFalse(window.isPaused)

        // a pick: the remote's OK on the Ocean card (the card's click, as a focused view takes
        // the OK key; Robolectric's leanback grids don't move the focus on the remote's arrows)
        openOrganizer().let { request = it.first; organizer = it.second }
        pumpUntil { shownText(organizer.window.decorView, "Ocean") != null }
        check((shownText(organizer.window.decorView, "Ocean")!!.parent as android.view.View).performClick())
        close(request, organizer)
        assertEquals("com.yowindow.ocean", shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
        pumpUntil { window.landscapeView.screen.landscape.getInfo()?.id == "com.yowindow.ocean" }
        assertFalse(shown == "com.yowindow.ocean")
        assertFalse(window.isPaused)
        controller.pause().stop().destroy()
    }
}
