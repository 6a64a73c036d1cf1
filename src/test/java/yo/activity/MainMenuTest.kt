package yo.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.fingerMove
import stubs.fingerTap
import stubs.onGlThread
import stubs.mainFragment
import stubs.openOverflowMenu
import stubs.pumpUntil
import stubs.startMainScreen
import stubs.waitUntil
import app.debugpanel.AppGlView
import app.landscape.core.TextField
import app.soccer.FootballScreen
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Point2
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity

/**
 * A menu action of the main screen opens its screen: a finger on the header's more button opens
 * the overflow menu, and its Settings item opens the settings; back closes the landscape organizer that the
 * landscape button opens; the menu's Surprise button, then Football, starts the game, whose Share,
 * Start and Exit work by finger; Exit undoes the game's portrait lock and gives the HUD back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class MainMenuTest {
    @Test
    fun menuActionsOpenTheirScreens() {
        val controller = startMainScreen()
        val window = mainFragment(controller)!!.appWindow
        val list = openOverflowMenu(controller)
        val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == 1L }
        list.performItemClick(null, position, 1L)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)

        // the landscape button opens the organizer; back closes it, the main screen stays
        val organizer = { mainFragment(controller)!!.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) }
        window.actionHandlers.landscapeAction()
        pumpUntil { organizer()?.isAdded == true }
        controller.get().onBackPressed()
        pumpUntil { organizer()?.isHidden != false }
        assertFalse(controller.get().isFinishing)

        // the menu's Surprise button, then Football: the game starts over the landscape
        openOverflowMenu(controller).rootView.findViewById<View>(R.id.surprise).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val surprises = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
        val football = (0 until surprises.adapter.count).first { surprises.adapter.getItemId(it) == 1L }
        surprises.performItemClick(null, football, 1L)
        waitUntil { window.gameController.currentGame != null }

        // the game by finger: the balls fall past the foot moved aside; at the game's end its
        // Share sends the score, Start plays again, Exit ends the game and the GL thread lives on
        val game = window.gameController.currentGame as FootballScreen
        // a button counts once it has slid in (full alpha): a slide runs 300 ms from the bottom edge
        fun button(text: String) = onGlThread(window) {
            game.children.filterIsInstance<Button2>().firstOrNull { b -> b.isVisible && b.alpha == 1f && b.children.any { it is TextField && it.text == text } }
        }
        fingerMove(window, onGlThread(window) { game.localToGlobal(Point2(game.width / 2, game.height - 1)) }, Point2(0f, 0f))
        waitUntil(60) { button("Start") != null && button("Share") != null }
        fingerTap(window, button("Share")!!)
        waitUntil { shadowOf(controller.get()).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        assertTrue(shadowOf(controller.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("High Score"))
        fingerTap(window, button("Start")!!)
        waitUntil { onGlThread(window) { game.children.any { it is TextField && it.name == "hero" && it.text == "Start" } } }
        fingerTap(window, button("Exit")!!)
        waitUntil { window.gameController.currentGame == null }
        // the portrait lock is undone, the game gone; the header's more button answers a finger
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, controller.get().requestedOrientation)
        assertTrue(onGlThread(window) { game.isDisposed && game.parent == null })
        fingerTap(window, (window.glView as AppGlView).screen.header.primaryButton)
        pumpUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing }
        controller.pause().stop().destroy()
    }
}
