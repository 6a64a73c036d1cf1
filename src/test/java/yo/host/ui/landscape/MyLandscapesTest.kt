package yo.host.ui.landscape

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FolderDocumentsProvider
import stubs.makePhotoLandscape
import stubs.nextRequest
import stubs.openMyLandscapes
import stubs.StartsApp
import stubs.picture
import stubs.pumpUntil
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.tapForDialog
import stubs.tapForMenu
import stubs.viewTree
import yo.app.R
import yo.host.YoWindowApplication
import java.io.File

/**
 * A photo landscape in My landscapes, from the app's start: the organizer's Add..., Photos and a
 * picture lead to the photo editor, whose save (the storage folder picked at the first one) puts
 * the landscape on the main screen and in My landscapes; there the current landscape's Pan and
 * Crop opens the editor on it again, and a long press, Delete and Yes delete it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class MyLandscapesTest {
    @Test
    fun photoLandscapeShowsInMyLandscapesAndIsDeletedThere() {
        val folder = FolderDocumentsProvider.install()
        val controller = startMainScreen()
        val main = controller.get()
        val landscapeId = makePhotoLandscape(controller, picture("picture.jpg", sky = true))
        val saved = File(folder, "YoWindow/my").listFiles()!!.single()

        // My landscapes shows it; the current landscape's Pan and Crop opens the editor on it
        val organizer = openMyLandscapes(controller)
        fun myLandscapes() = viewTree(organizer.requireView()).filterIsInstance<RecyclerView>()
            .first { it.id == R.id.list && shownText(it.parent as View, "Add...") != null }
        pumpUntil { myLandscapes().childCount == 1 && myLandscapes().getChildAt(0).findViewById<View>(R.id.picture) != null }
        val actionsDialog = tapForDialog(organizer.requireView().findViewById<View>(R.id.current_landscape_section).findViewById(R.id.menu))
        tap(shownText((actionsDialog as AlertDialog).listView, "Pan and Crop")!!)
        val crop = nextRequest(main).intent
        assertEquals(landscapeId, crop.data.toString())
        assertEquals("crop", crop.getStringExtra("EXTRA_SCREEN"))

        // a long press, Delete and Yes delete it
        tap(myLandscapes().getChildAt(0), holdMs = 700)
        fun overflow() = viewTree(main.window.decorView).firstOrNull { it.javaClass.simpleName == "OverflowMenuButton" && it.isShown }
        pumpUntil { overflow() != null }
        val actions = tapForMenu(overflow()!!)
        tap((tapForDialog(shownText(actions, "Delete")!!) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        pumpUntil { myLandscapes().adapter!!.itemCount == 0 }
        assertTrue(!saved.exists())
    }
}
