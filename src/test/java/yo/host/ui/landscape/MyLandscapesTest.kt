package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.valdero.preview.PreviewFragment
import eraser.EraserViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FolderDocumentsProvider
import stubs.StartsApp
import stubs.mainFragment
import stubs.openLandscapeOrganizer
import stubs.pickStorageFolder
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
import yo.valdero.activity.ValdeRoActivity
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
        val picture = picture("picture.jpg", sky = true)
        val main = controller.get()
        val window = mainFragment(controller)!!.appWindow
        fun nextRequest() = shadowOf(main).run { pumpUntil { peekNextStartedActivityForResult() != null }; nextStartedActivityForResult }
        // My landscapes lies below the live landscapes: the user scrolls down to it
        fun openOrganizer() = openLandscapeOrganizer(controller, "Live landscapes").also {
            it.requireView().findViewById<RecyclerView>(R.id.categories_list).scrollBy(0, 500)
            pumpUntil { shownText(it.requireView(), "Add...") != null }
        }

        var organizer = openOrganizer()
        val menu = (tapForDialog(shownText(organizer.requireView(), "Add...")!!) as AlertDialog).listView
        tap(shownText(menu, "Photos")!!)
        val pick = nextRequest()
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val editorRequest = nextRequest()
        val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(editorRequest.intent)).setup().get()
        val model = ViewModelProvider(editor).get(EraserViewModel::class.java)
        pumpUntil { model.photoData?.mask != null }
        tap(editor.findViewById<View>(R.id.crop_view_container).findViewById<Button>(R.id.button))
        pickStorageFolder(editor)
        pumpUntil { !model.isSaving && (editor.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreviewFragment).mode == PreviewFragment.Mode.MODE_PREVIEW }
        editor.onBackPressed()
        pumpUntil { editor.isFinishing }
        shadowOf(main).receiveResult(editorRequest.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        val saved = File(folder, "YoWindow/my").listFiles()!!.single()
        val landscapeId = shadowOf(editor).resultIntent.data.toString()
        pumpUntil { window.glView.landscapeHost.landscape.getInfo()?.id == landscapeId && !window.glView.screenController.screen.isVisible }

        // My landscapes shows it; the current landscape's Pan and Crop opens the editor on it
        organizer = openOrganizer()
        fun myLandscapes() = viewTree(organizer.requireView()).filterIsInstance<RecyclerView>()
            .first { it.id == R.id.list && shownText(it.parent as View, "Add...") != null }
        pumpUntil { myLandscapes().childCount == 1 && myLandscapes().getChildAt(0).findViewById<View>(R.id.picture) != null }
        val actionsDialog = tapForDialog(organizer.requireView().findViewById<View>(R.id.current_landscape_section).findViewById(R.id.menu))
        tap(shownText((actionsDialog as AlertDialog).listView, "Pan and Crop")!!)
        val crop = nextRequest().intent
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
