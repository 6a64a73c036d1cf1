package yo.activity

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.mainFragment
import stubs.onGlThread
import stubs.pumpUntil
import stubs.startMainScreen
import stubs.tap
import yo.host.YoWindowApplication

/**
 * A notification's landscape offer (the real application and MainActivity, started by the
 * notification's tap, against the weather server's stand-in): the offer's Open shows that
 * landscape on the main screen, and the home location keeps it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class NotificationLandscapeTest {
    @Test
    fun offeredLandscapeOpensOnTheMainScreen() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification")
            .putExtra("title", "Town").putExtra("landscape", "com.yowindow.town")
        val controller = startMainScreen(intent = intent)
        val window = mainFragment(controller)!!.appWindow
        pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        pumpUntil { window.glView.landscapeHost.landscape.getInfo()?.id == "com.yowindow.town" }
        assertEquals("com.yowindow.town", onGlThread(window) { window.glModel.location.info?.landscapeId })
    }
}
