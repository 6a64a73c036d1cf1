package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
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
import stubs.cropDone
import stubs.cropFrame
import stubs.drag
import stubs.editCurrentLandscape
import stubs.leavePreview
import stubs.mainFragment
import stubs.makePhotoLandscape
import stubs.myLandscapes
import stubs.openMyLandscapes
import stubs.pumpUntil
import stubs.savedManifest
import stubs.shownText
import stubs.showsLandscape
import stubs.startMainScreen
import stubs.tap
import stubs.tapForDialog
import stubs.tapForMenu
import stubs.viewTree
import yo.host.YoWindowApplication
import yo.valdero.activity.ValdeRoActivity
import java.io.File

/**
 * A photo landscape in My landscapes, from the app's start: made from the organizer's Photos, it
 * shows on the main screen and in My landscapes; there the current landscape's Pan and Crop opens
 * the editor on it again, where a drag moves the part of the photo that shows and Done saves it,
 * and a long press, Delete and Yes delete it.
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
        val landscapeId = makePhotoLandscape(controller)
        val saved = File(folder, "YoWindow/my").listFiles()!!.single()
        val pivot = savedManifest(saved).getOrientationInfo(1)!!.pivot.x

        // the current landscape's Pan and Crop opens the editor on it; the photo dragged to the
        // left shows more of its right, Done saves that and the editor answers with the landscape
        var organizer = openMyLandscapes(controller)
        val crop = editCurrentLandscape(organizer, "Pan and Crop")
        assertEquals(landscapeId, crop.intent.data.toString())
        assertEquals("crop", crop.intent.getStringExtra("EXTRA_SCREEN"))
        val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(crop.intent)).setup().get()
        val frame = cropFrame(editor)
        drag(frame, frame.width / 2f, frame.height / 2f, frame.width / 2f - 100f, frame.height / 2f)
        tap(cropDone(editor))
        leavePreview(editor)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(landscapeId, shadowOf(editor).resultIntent.data.toString())
        val host = mainFragment(controller)!!.appWindow.glView.landscapeHost
        val before = host.landscape
        shadowOf(main).receiveResult(crop.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertTrue(savedManifest(saved).getOrientationInfo(1)!!.pivot.x > pivot)

        // the editor's answer closes the organizer and the main screen shows the landscape anew,
        // its wait screen gone; in the organizer again, a long press, Delete and Yes delete it
        val edited = organizer
        pumpUntil { !edited.isVisible && host.landscape !== before }
        showsLandscape(controller, landscapeId)
        organizer = openMyLandscapes(controller)
        tap(myLandscapes(organizer, 1).getChildAt(0), holdMs = 700)
        fun overflow() = viewTree(main.window.decorView).firstOrNull { it.javaClass.simpleName == "OverflowMenuButton" && it.isShown }
        pumpUntil { overflow() != null }
        val actions = tapForMenu(overflow()!!)
        tap((tapForDialog(shownText(actions, "Delete")!!) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        pumpUntil { myLandscapes(organizer, 0).adapter!!.itemCount == 0 }
        assertTrue(!saved.exists())
    }
}
